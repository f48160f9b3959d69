package com.landelor.qqbot.data

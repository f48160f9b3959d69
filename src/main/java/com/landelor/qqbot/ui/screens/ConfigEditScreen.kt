/*
 * Shows the add or edit form for one row of a config collection and saves the whole collection
 * when done. Rows are read from state.rawData through ExtraMappers on every composition. The form
 * values live in a string map keyed by field key, seeded once per collection and index from the
 * existing row's JSON or from ConfigSpecs.newRow. save() checks the required fields, copies the
 * starting JSON, writes each field back with its typed value, and replaces or appends the row. It
 * then hands the full array to vm.saveCollection and navigates back.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.ConfigRow
import com.landelor.qqbot.data.ConfigSpecs
import com.landelor.qqbot.data.ExtraMappers
import com.landelor.qqbot.data.FieldKind
import com.landelor.qqbot.data.FieldSpec
import com.landelor.qqbot.saveCollection
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

import org.json.JSONObject

/** 字段标题，必填项加 " *"。 */
internal fun configFieldLabel(f: FieldSpec, required: Boolean): String = f.label + if (required) " *" else ""

/** 输入框占位：字段说明，没有说明时提示输入字段名。 */
internal fun configFieldPlaceholder(f: FieldSpec): String = f.hint.ifBlank { "请输入${f.label}" }

/** 编辑一条配置；index 为 -1（或越界）时按字段默认值新建，保存整集合后返回。 */
@Composable
fun ConfigEditScreen(vm: AppViewModel, collection: String, index: Int, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Remembered per collection, so the field list is not rebuilt on each recomposition.
    val specs = remember(collection) { ConfigSpecs.fieldsFor(collection) }
    val rows = ExtraMappers.rows(state.rawData, collection)
    // 新建行的所属群默认取第一个群
    val initial = remember(collection, index) {
        // For index -1, getOrNull returns null and the new-row default is used. With no groups the
        // default group number is the empty string.
        rows.getOrNull(index)?.json ?: ConfigSpecs.newRow(collection, state.groupNos.firstOrNull().orEmpty())
    }
    // 表单值一律按字符串保存，保存时再按字段类型还原
    val values = remember(collection, index) {
        // org.json optString yields "" for a missing key and the text form of other values, so
        // booleans seed as "true" or "false".
        mutableStateMapOf<String, String>().apply { specs.forEach { put(it.key, initial.optString(it.key)) } }
    }
    var error by remember { mutableStateOf<String?>(null) }
    val groupOptions = state.groups.map { it.number to it.name.ifBlank { it.number } }

    fun save() {
        // 所属群与必填项（规则/撤回的关键字、任务名称）不能为空
        val missing = specs.firstOrNull { f ->
            val required = f.kind == FieldKind.GROUP || (collection == "rules" && f.key == "keyword") ||
                (collection == "withdraw" && f.key == "keyword") || (collection == "tasks" && f.key == "name")
            required && values[f.key].isNullOrBlank()
        }
        if (missing != null) { error = "请填写「${missing.label}」"; return }
        // Re-parsing the text makes a separate copy, so keys outside the specs are kept and
        // initial itself is never changed.
        val row = JSONObject(initial.toString())
        specs.forEach { f ->
            val v = values[f.key].orEmpty()
            when (f.kind) {
                // The trimmed text is parsed, and on failure the spec default is used if it is an
                // Int, otherwise 0. For example, " 12 " saves 12, while "abc" with default 5 saves
                // 5.
                FieldKind.NUMBER -> row.put(f.key, v.trim().toIntOrNull() ?: (f.default as? Int ?: 0))
                // Only the exact string "true" saves true; anything else, including "", saves
                // false.
                FieldKind.BOOL -> row.put(f.key, v == "true")
                else -> row.put(f.key, v.trim())
            }
        }
        val all = rows.toMutableList()
        // An index inside the list replaces that row, and any other index, including -1, appends a
        // new one.
        if (index in all.indices) all[index] = ConfigRow(row) else all.add(ConfigRow(row))
        vm.saveCollection(collection, ExtraMappers.toArray(all), "配置已保存")
        // Navigation happens right after saveCollection is called, without checking its result.
        onBack()
    }

    PageScaffold(
        title = (if (index in rows.indices) "编辑" else "添加") + ConfigSpecs.title(collection),
        onBack = onBack,
        subtitle = ConfigSpecs.description(collection),
    ) {
        AppCard(Modifier.fillMaxWidth()) {
            // The fields panel gets the same values map that save() reads, so edits made there are
            // what get saved.
            ConfigEditFieldsContent(specs, values, cs, groupOptions, extra, collection).run { Content() }
        }
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = extra.danger, style = AppTextStyles.bodyMedium)
        }
        Spacer(Modifier.height(12.dp))
        // Disabled while the shared busy flag is set.
        PrimaryActionButton("保存配置", { save() }, enabled = !state.busy)
        Spacer(Modifier.height(24.dp))
    }
}

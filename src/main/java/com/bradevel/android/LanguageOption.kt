/*
 * Lets the user pick this app's language from the tags in the supported_languages resource. Each
 * tag becomes a LanguageOption whose four strings are matched against the search query. A tap
 * writes the tag to the platform LocaleManager and updates chosen, which decides which row is
 * marked with a check.
 */
package com.bradevel.android

import android.app.LocaleManager
import android.os.LocaleList
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import java.util.Locale

/**
 * The name is the language in its own words. Country and language are written in the current
 * locale, so users can search in either.
 */
private data class LanguageOption(
    val tag: String,
    val name: String,
    val country: String,
    val language: String,
)

/**
 * Searchable list of the supported languages. Choosing one sets the app's locale; the chosen one,
 * or else the one matching the current locale, is marked.
 */
@Composable
fun LanguageScreen(modifier: Modifier) {
    val context = LocalContext.current
    val current = LocalConfiguration.current.locales[0]
    val manager = remember(context) { context.getSystemService(LocaleManager::class.java) }
    /**
     * An empty applicationLocales list gives null here, so the configuration locale is used as the
     * start value.
     */
    var chosen by remember { mutableStateOf(manager.applicationLocales.get(0) ?: current) }
    var query by rememberSaveable { mutableStateOf("") }
    val tags = stringArrayResource(R.array.supported_languages)
    /**
     * The display names depend on current, so they are rebuilt whenever current changes.
     */
    val options = remember(tags, current) {
        tags.map { tag ->
            val locale = Locale.forLanguageTag(tag)
            LanguageOption(
                tag,
                locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) },
                locale.getDisplayCountry(current),
                locale.getDisplayLanguage(current),
            )
        }
    }
    /**
     * An exact tag match, ignoring case, wins first. For example, a chosen en-GB with only "en-US"
     * and "en" listed falls back to the first option whose language is "en". If nothing matches,
     * no row is marked.
     */
    val marked = options.firstOrNull { it.tag.equals(chosen.toLanguageTag(), ignoreCase = true) }
        ?: options.firstOrNull { Locale.forLanguageTag(it.tag).language == chosen.language }
    /**
     * A query that is blank after trimming matches every option, since any string contains "".
     */
    val shown = options.filter { option ->
        listOf(option.tag, option.name, option.country, option.language).any { it.contains(query.trim(), ignoreCase = true) }
    }
    LazyColumn(
        modifier,
        contentPadding = pagePadding,
        verticalArrangement = gaps,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item(key = "search") {
            Column(contentWidth(Modifier)) {
                Field(stringResource(R.string.ui_search_languages), query, { query = it })
            }
        }
        // Tags serve as item keys, so each tag must be unique in the resource.
        items(shown, key = { it.tag }) { option ->
            ListItem(
                headlineContent = { Text(option.name) },
                modifier = contentWidth(Modifier).selectable(option == marked) {
                    manager.applicationLocales = LocaleList.forLanguageTags(option.tag)
                    chosen = Locale.forLanguageTag(option.tag)
                },
                supportingContent = { Text(listOf(option.language, option.country).filter(String::isNotBlank).joinToString(" · ")) },
                trailingContent = { if (option == marked) Icon(Icons.Default.Check, null) },
            )
        }
    }
}

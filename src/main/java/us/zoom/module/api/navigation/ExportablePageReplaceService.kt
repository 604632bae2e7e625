package us.zoom.module.api.navigation

import java.util.concurrent.ConcurrentHashMap

/** Keeps the page replacements that modules declare; a path without one stays as it is. */
class ExportablePageReplaceService : IExportablePageReplaceService {
    private val replacements = ConcurrentHashMap<String, String>()

    fun replace(path: String, replacement: String) {
        replacements[path] = replacement
    }

    override fun translate(path: String): String = replacements[path] ?: path
}

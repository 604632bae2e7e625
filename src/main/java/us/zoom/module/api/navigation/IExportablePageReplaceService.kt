package us.zoom.module.api.navigation

/** Maps the path of an exported page to the page that stands in for it. */
interface IExportablePageReplaceService {
    fun translate(path: String): String
}

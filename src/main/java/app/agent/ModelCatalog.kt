/*
 * Gives known model ids a fixed display label: lookup copies each parsed model with the table's
 * label when its id matches, and returns unknown ids unchanged.
 */
package app.agent

/** Gemini's fixed model catalog: the labels of the models it knows. */
object ModelCatalog {
    private val labels = mapOf(
        "gemini-2.5-pro" to "Gemini 2.5 Pro",
        "gemini-2.5-flash" to "Gemini 2.5 Flash",
        "gemini-2.5-flash-lite" to "Gemini 2.5 Flash-Lite",
    )

    /** The [models] with the catalog's label for each id it knows; the others keep their own. */
    fun lookup(models: List<ParsedModel>): List<ParsedModel> =
        models.map { model -> labels[model.id]?.let { model.copy(label = it) } ?: model }
}

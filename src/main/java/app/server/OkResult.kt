package app.server

/**
 * Success variant of SplitParseResult, printed in the short Ok(...) form.
 */
data class OkResult(
    val label: String,
    val prefixes: List<String>,
    val note: String,
) : SplitParseResult() {
    override fun toString(): String = "Ok(label=$label, prefixes=$prefixes, note=$note)"
}

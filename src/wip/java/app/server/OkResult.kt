package app.server

/**
 * Success variant of Result, printed in the short Ok(...) form.
 */
data class OkResult(
    val label: String,
    val prefixes: List<String>,
    val note: String,
) : Result() {
    override fun toString(): String = "Ok(label=$label, prefixes=$prefixes, note=$note)"
}

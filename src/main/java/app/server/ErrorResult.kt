package app.server

/**
 * Failure variant of SplitParseResult, printed as Err(message=...).
 */
data class ErrorResult(
    val message: String,
) : SplitParseResult() {
    override fun toString(): String = "Err(message=$message)"
}

package app.server

/**
 * Failure variant of Result, printed as Err(message=...).
 */
data class ErrorResult(
    val message: String,
) : Result() {
    override fun toString(): String = "Err(message=$message)"
}

package app.server

/**
 * The result of parsing one split-list entry: [ErrorResult] (one of the parser's messages) or
 * [OkResult]. Err and Ok are the names the parser builds them with.
 */
sealed class SplitParseResult {
    companion object {
        fun Err(message: String): SplitParseResult = ErrorResult(message)

        fun Ok(label: String, prefixes: List<String>, resolved: String): SplitParseResult =
            OkResult(label, prefixes, resolved)
    }
}

package screens

/** One FAQ entry: question and answer string resources. */
data class Faq(val questionRes: Int, val answerRes: Int, val isLast: Boolean = false)

/** A titled group of FAQ entries. */
data class Section(val titleRes: Int, val items: List<Faq>)

/** A feedback topic: the id sent with the report and its menu label. */
data class Topic(val id: String, val labelRes: Int)

/** A licence document: its title and its path in the app's assets. */
data class License(val titleRes: Int, val asset: String)

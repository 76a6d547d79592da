package app.server

// A site the user routes on their own. Stored in filesDir/user-sites.json by UserListStore.sitesStore.
data class UserSite(val id: String, val label: String, val note: String, val prefixes: List<String>) {

    /**
     * Hashes all four fields, so it stays consistent with the equals generated from the same
     * properties.
     */
    override fun hashCode(): Int =
        ((id.hashCode() * 31 + label.hashCode()) * 31 + prefixes.hashCode()) * 31 + note.hashCode()

    override fun toString(): String = "Entry(id=$id, label=$label, prefixes=$prefixes, note=$note)"
}

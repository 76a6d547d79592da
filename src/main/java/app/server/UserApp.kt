package app.server

// An app the user excludes on their own. Stored in filesDir/user-apps.json by UserListStore.appsStore.
data class UserApp(val id: String, val pkg: String, val label: String) {

    /**
     * Output starts with "Entry", not the class name.
     */
    override fun toString(): String = "Entry(id=$id, pkg=$pkg, label=$label)"
}

package app.vpn.callbacks

/**
 * Фабрика потоков с заданным именем и флагом демона.
 */
class DaemonThreadFactory(
    val name: String,
    val daemon: Boolean
) : java.util.concurrent.ThreadFactory {
    /**
     * All threads share one name; daemon threads do not keep the process alive.
     */
    override fun newThread(r: Runnable): Thread {
        return Thread(r, name).apply { isDaemon = daemon }
    }
}

package de.telneria.android

/**
 * Helper object for logging secure unlock events.
 * By default, it won't print anything, if logger output is set via [setOutput] it will print
 * every event by the output method
 */
object SecureUnlockLogger {

    interface Logger {
        /**
         * Enum class used for setting priority of log.
         */
        enum class Priority {
            INFO,
            DEBUG,
        }

        /**
         * Method which lets user able to log messages from secure unlock library.
         *
         * @param log Log message.
         * @param priority Priority of log. See [Priority].
         */
        fun log(log: String, priority: Priority)

        /**
         * Method which lets user log throwable from secure unlock library.
         *
         * @param throwable Throwable that you want to log
         */
        fun log(throwable: Throwable)

        companion object EmptyLogger : Logger {
            override fun log(log: String, priority: Priority) {}
            override fun log(throwable: Throwable) {}
        }
    }

    private var logger: Logger = Logger.EmptyLogger

    /**
     * Method which lets user able to log messages from secure unlock library.
     *
     * @param log Log message.
     * @param priority Priority of log. See [Logger.Priority].
     */
    fun log(log: String, priority: Logger.Priority = Logger.Priority.INFO) {
        logger.log(log, priority)
    }

    /**
     * Method which lets user log throwable from secure unlock library.
     *
     * @param throwable Throwable that you want to log
     */
    fun log(throwable: Throwable) {
        logger.log(throwable)
    }

    /**
     * Can be used to set the output of the logger
     *
     * @param logger Logger to be used
     */
    fun setOutput(logger: Logger) {
        this.logger = logger
    }
}

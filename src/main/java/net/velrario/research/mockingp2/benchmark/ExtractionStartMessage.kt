package net.velrario.research.mockingp2.benchmark

private class ExtractionStartMessage(private val changes: ExtractChanges) : () -> String {
    /**
     * Builds the text lazily, so the path is formatted only when logged.
     */
    override fun invoke() = "Extracting changes from ${changes.gitDatabaseDir}"
}

package net.valremex.andee.brain

/** Name of the folder that holds the context archive. */
const val CONTEXT_ARCHIVE_DIR = "context"

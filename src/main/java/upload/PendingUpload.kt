package upload

/** A chat file whose upload has not finished. */
class PendingUpload

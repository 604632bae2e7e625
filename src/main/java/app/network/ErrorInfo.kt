package app.network

/**
 * POJO class to hold error related info
 */
class ErrorInfo {
    var message: String? = null
    var code: Int? = null
    private var errorBody: ApiErrorBody? = null

    val body: ApiErrorBody?
        get() = this.errorBody

    constructor()

    /**
     * Set values from the result object
     *
     * @param result NetworkResult
     */
    constructor(result: NetworkResult<*, *>) {
        if (result is NetworkResult.NetworkError) {
            this.errorBody = result.body
            this.code = result.code
            this.message = result.body?.getMessage()
        }
    }

    constructor(message: String?) {
        this.message = message
    }
}

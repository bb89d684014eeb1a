package api

import app.payload.ReportRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Being a suspend call returning Response, a non-2xx reply comes back as a Response instead of
 * throwing.
 */
interface PositionApi {
    /**
     * Posts the report as JSON to the gateway's base address plus [path]; the body is the reply text.
     */
    @POST("{path}")
    suspend fun sendReport(@Path("path") path: String, @Body report: ReportRequest): Response<String>
}

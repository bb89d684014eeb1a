/*
 * Copies one stored location reading into a Gson-serializable request body whose JSON keys come
 * from the SerializedName values. Values are read once at construction, so later changes to the
 * entity are not reflected, and the generated Room key tag is not carried over.
 */
package app.payload

import app.location.Ubicacion
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ReportRequest(ubicacion: Ubicacion) {
    /**
     * Expose only matters when the Gson instance excludes unannotated fields; all thirteen fields
     * here carry it, so every one is written.
     */
    @Expose
    @SerializedName("Altitud")
    private var altitude: Double? = ubicacion.altitud

    @Expose
    @SerializedName("CalidadGPS")
    private var gpsQuality: Int? = ubicacion.calidadGPS

    @Expose
    @SerializedName("EstadoIgnicion")
    private var ignitionState: Int? = ubicacion.estadoIgnicion

    @Expose
    @SerializedName("Evento")
    private var event: Int? = ubicacion.evento

    @Expose
    @SerializedName("Rumbo")
    private var heading: Int? = ubicacion.rumbo

    @Expose
    @SerializedName("FechaHora")
    private var timestamp: String? = ubicacion.fechaHora

    /**
     * Carries the entity's id string, not its generated tag.
     */
    @Expose
    @SerializedName("Id")
    private var deviceId: String? = ubicacion.id

    @Expose
    @SerializedName("Latitud")
    private var latitude: Double? = ubicacion.latitud

    @Expose
    @SerializedName("Longitud")
    private var longitude: Double? = ubicacion.longitud

    @Expose
    @SerializedName("NivelBateriaDispositivo")
    private var batteryLevel: Int? = ubicacion.nivelBateriaDispositivo

    @Expose
    @SerializedName("Velocidad")
    private var speed: Double? = ubicacion.velocidad

    @Expose
    @SerializedName("VoltajeAlimentacionDispositivo")
    private var supplyVoltage: Double? = ubicacion.voltajeAlimentacionDispositivo

    @Expose
    @SerializedName("VoltajeBateriaDispositivo")
    private var batteryVoltage: Double? = ubicacion.voltajeBateriaDispositivo
}

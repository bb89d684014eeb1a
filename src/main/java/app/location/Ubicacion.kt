/*
 * Room table row holding one device reading of position, motion, ignition and power, keyed by a
 * generated id outside the constructor.
 */
package app.location

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Ubicacion(
    val fechaHora: String,
    val id: String,
    val evento: Int,
    val latitud: Double,
    val longitud: Double,
    val calidadGPS: Int,
    val estadoIgnicion: Int,
    val velocidad: Double,
    val rumbo: Int,
    val altitud: Double,
    val voltajeAlimentacionDispositivo: Double,
    val voltajeBateriaDispositivo: Double,
    val nivelBateriaDispositivo: Int
) {
    /**
     * Left null so Room lets SQLite assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var tag: Int? = null
}

/*
 * Room access to the Ubicacion table: insert a row, read every row, or delete one given row.
 */
package dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import app.location.Ubicacion

@Dao
interface LocationDao {
    @Insert
    fun insert(ubicacion: Ubicacion)

    @Query("SELECT * FROM Ubicacion")
    fun getAll(): List<Ubicacion>

    @Delete
    fun delete(ubicacion: Ubicacion)
}

/*
 * Writes and reads fields in an Android Parcel, each framed by a size int and an id int.
 * startField reserves the header and closeField fills in the size, measured from the header start.
 * seekToField hops from header to header until the id matches, and a child shares the same Parcel
 * with a narrowed range.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

public class ParcelVersionedParcel extends VersionedParcel {
    public final SparseIntArray positions = new SparseIntArray();
    public int currentField = -1;
    public int readPos = 0;
    public final Parcel parcel;
    public final int startPos;
    public final int endPos;
    public final String indent;

    @Override
    public boolean seekToField(int id) {
        // The scan only moves forward from readPos, so fields must be sought in written order; a
        // miss leaves readPos at or past endPos.
        int targetDataPos = -1;
        while (this.readPos < this.endPos) {
            this.parcel.setDataPosition(this.readPos);
            int currentFieldSize = this.parcel.readInt();
            int currentFieldId = this.parcel.readInt();
            // The size counts the 8-byte header, so this lands on the next header: a size 12 field
            // at 100 moves readPos to 112.
            this.readPos += currentFieldSize;
            if (currentFieldId == id) {
                targetDataPos = this.parcel.dataPosition();
                break;
            }
        }
        if (targetDataPos == -1) return false;
        this.parcel.setDataPosition(targetDataPos);
        return true;
    }

    @Override
    public void startField(int fieldId) {
        this.closeField();
        this.currentField = fieldId;
        this.positions.put(fieldId, this.parcel.dataPosition());
        // Placeholder size, overwritten by closeField.
        this.parcel.writeInt(0);
        this.parcel.writeInt(fieldId);
    }

    public ParcelVersionedParcel(Parcel parcel, int start, int end, String indent) {
        this.parcel = parcel;
        this.startPos = start;
        this.endPos = end;
        this.readPos = this.startPos;
        this.indent = indent;
    }

    @Override
    public void closeField() {
        // Nothing to close before the first startField.
        if (this.currentField < 0) return;
        int offset = this.positions.get(this.currentField);
        int fieldEnd = this.parcel.dataPosition();
        this.parcel.setDataPosition(offset);
        this.parcel.writeInt(fieldEnd - offset);
        this.parcel.setDataPosition(fieldEnd);
    }

    @Override
    public VersionedParcel createChild() {
        // The child ends at endPos when nothing has been read yet, otherwise at the current
        // readPos.
        return new ParcelVersionedParcel(this.parcel, this.parcel.dataPosition(), this.readPos == this.startPos ? this.endPos : this.readPos, this.indent + "  ");
    }
}

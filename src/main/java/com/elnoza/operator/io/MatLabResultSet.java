package com.elnoza.operator.io;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.nio.model.DataResultSet;
import com.rapidminer.operator.nio.model.ParseException;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.ProgressListener;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Reads a single dense numeric matrix from a level 4 MAT file fully into memory. Each matrix
 * column becomes one data column, and rows are stepped through with next.
 */
public class MatLabResultSet implements DataResultSet {

    private int    numberOfRows;
    private int    numberOfColumns;
    private int    valueType;
    private double[][] matrix;
    private int    currentRow = -1;
    String name;

    public MatLabResultSet(MatLabResultSetFactory matLabResultSetFactory, Operator operator) throws IOException {
        // The whole file is parsed eagerly here. An IOException reaches the factory, which turns
        // it into a UserError.
        readVersion4(matLabResultSetFactory.getResourceName());
    }

    private static int readHeaderInt(RandomAccessFile file, boolean bigEndian) throws IOException {
        int value = file.readInt();
        return bigEndian ? value : Integer.reverseBytes(value);
    }

    private void readVersion4(String resourceName) throws IOException {
        RandomAccessFile file = new RandomAccessFile(resourceName, "r");
        try {
            // Header integers are read in the byte order that gives the smaller header value. The
            // m digit picks the byte order of the matrix elements. For example, header 1020 gives
            // m=1 (big endian elements), p=2 (INT32) and t=0.
            int rawHeader = file.readInt();
            boolean headerBigEndian = Integer.compareUnsigned(rawHeader, Integer.reverseBytes(rawHeader)) < 0;
            int header = headerBigEndian ? rawHeader : Integer.reverseBytes(rawHeader);
            int mFlag = header / 1000;
            if (mFlag > 1) // the thousands digit holds the endianess, aka m
                throw new IOException("Only Little and Big Endian encoded files supported");
            boolean littleEndian = mFlag == 0;
            // The hundreds digit is dropped by % 100. Only the tens digit selects the element
            // type.
            int pFlag = (header % 100) / 10; // separated tens digit indicating the data type of the
                                             // elements of the matrix
            int dataType = pFlag;
            int tFlag = header % 10; // the ones digit indicates the matrix type, 0 is a dense
                                     // numerical matrix
            if (tFlag != 0)
                throw new IOException("Only dense numerical matrices are supported");
            // mRows and nColumns define the number of rows and columns of the matrix to be read.
            this.numberOfRows = readHeaderInt(file, headerBigEndian);
            this.numberOfColumns = readHeaderInt(file, headerBigEndian);
            // imaginary determines if we read complex value matrices
            int imaginaryFlag = readHeaderInt(file, headerBigEndian); // false if 0, true if 1
            boolean hasImaginaryPart = imaginaryFlag == 1;
          
            // n Length is the length of the matrix name
            int nameLength = readHeaderInt(file, headerBigEndian);
            // The length counts the terminating byte, so it must be at least 1 and fit in the rest
            // of the file.
            if (nameLength < 1 || nameLength > file.length() - file.getFilePointer())
                throw new IOException("Invalid matrix name length: " + nameLength);
            byte[] nameBytes = new byte[nameLength];
            file.read(nameBytes);
            // The last byte is the terminator and is left out. For example, length 4 holding "abc"
            // plus a terminator gives the name "abc".
            name = new String(nameBytes, 0, nameBytes.length - 1, Charset.forName("ASCII"));
            // size in bytes of the buffer to read the data from file
            byte[] byteBuffer ;
            // Sets the byte width per element. Any p above 4 falls to the 1 byte default and is
            // read as unsigned.
            switch(dataType) {
                case 0: // doubles
                    byteBuffer = new byte[8];
                    valueType = Ontology.REAL;
                    break;
                case 1: // Single-precision floating-point numbers
                    byteBuffer = new byte[4];
                    valueType = Ontology.REAL;
                    break;
                case 2: // INT32
                    byteBuffer = new byte[4];
                    valueType = Ontology.INTEGER;
                    break;
                case 3: // INT16
                    byteBuffer = new byte[2];
                    valueType = Ontology.INTEGER;
                    break;
                case 4: // UINT16
                    byteBuffer = new byte[2];
                    valueType = Ontology.INTEGER;
                    break;
                default: // UINT8 & INT8
                    byteBuffer = new byte[1];
                    valueType = Ontology.INTEGER;
                    break;

            }
            // Multiplied in long so that large dimensions cannot overflow int. For example, 50000
            // x 50000 x 8 bytes is 2e10.
            long remainingBytes = file.length() - file.getFilePointer();
            if (numberOfRows < 0 || numberOfColumns < 0
                    || (long) numberOfRows * (long) numberOfColumns * byteBuffer.length > remainingBytes)
                throw new IOException("Matrix dimensions do not match the file size");
            // based on the MatLab specification, each matrix is written column wise into this
            // element meaning to the factor K the dimensions of the matrix must be used
            matrix = new double[numberOfColumns][numberOfRows];
          
            for (int x = 0; x < numberOfColumns; x++) {
                for (int y = 0; y < numberOfRows; y++) {
                    file.read(byteBuffer);
                    // Wrapped per element in the byte order taken from the m digit.
                    ByteBuffer buffer = ByteBuffer.wrap(byteBuffer).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    switch(dataType) {
                        case 0: // doubles
                            matrix[x][y] = buffer.getDouble();
                            break;
                        case 1: // Single-precision floating-point numbers
                            matrix[x][y] = buffer.getFloat();
                            break;
                        case 2: // INT32
                            matrix[x][y]= buffer.getInt();
                            break;
                        case 3: // INT16
                            matrix[x][y]= buffer.getShort();
                            break;
                        case 4: // UINT16
                            // The mask gives the unsigned range 0 to 65535. For example, bytes FF
                            // FF read as -1 become 65535.
                            matrix[x][y]= buffer.getShort() & 0xFFFF;
                            break;
                        default: // UINT8 & INT8
                            matrix[x][y]= buffer.get() & 0xFF ;
                            break; 
                    }
                }
            }   
        } finally {
            file.close();
        }
    }

    @Override
    public boolean hasNext() {
        // True while a row exists after the current one. With 3 rows it turns false once
        // currentRow is 2.
        return currentRow + 1 < numberOfRows;
    }

    @Override
    public void next(ProgressListener listener) throws OperatorException {
        ++currentRow;
        if (listener != null)
            listener.setCompleted(currentRow);
    }

    @Override
    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    @Override
    public String[] getColumnNames() {
        String[] columnNames = new String[numberOfColumns];
        for (int i = 0; i < numberOfColumns; i++) {
            // Column names are 1-based. Matrix "A" with 2 columns gives A_1 and A_2.
            columnNames[i] = name + "_" + (i + 1);
        }
        return columnNames;
    }

    @Override
    public boolean isMissing(int columnIndex) {
        // Every element is read as a number, so no cell is ever missing.
        return false;
    }

    @Override
    public Number getNumber(int columnIndex) throws ParseException {
        // Column index comes first because the matrix is stored column-major.
        return matrix[columnIndex][currentRow];
    }

    @Override
    public String getString(int columnIndex) throws ParseException {
        return null;
    }

    @Override
    public Date getDate(int columnIndex) throws ParseException {
        return null;
    }

    @Override
    public ValueType getNativeValueType(int columnIndex) throws ParseException {
        return ValueType.NUMBER;
    }

    @Override
    public void close() throws OperatorException {

    }

    public void reset(ProgressListener listener) throws OperatorException {
        if (listener != null)
            listener.setTotal(numberOfRows);
        currentRow = -1;
    }

    @Override
    public int[] getValueTypes() {
        int[] valueTypes = new int[numberOfColumns];
        for (int i = 0; i < numberOfColumns; i++) {
            // All columns share the single value type taken from the header's p digit.
            valueTypes[i] = valueType;
        }
        return valueTypes;
    }

    public int getCurrentRow() {
        return currentRow;
    }

}

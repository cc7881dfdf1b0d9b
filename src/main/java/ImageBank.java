public final class ImageBank {

    public Engine owner;

    public byte[] data;

    public int stringCount;
    
    public int indexCount;

    public int cursor;

    public int[] stringOffsets;
    
    public short[] stringIndices;

    // Nosotros querremos guardar la string decodificada en memoria aquí,
    // sin necesidad de tener que mandar a llamar a funciones padres todo el tiempo
    public char[] decodeBuffer;

    // Fragmentos de un archivo PNG (sin uso)
    static {
        byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 34, 0, 0, 0, 96, 4, 3, 0,
                0, 0, -118, -7, -67, -106, 0, 0, 0, 48, 80, 76, 84, 69};
        byte[] pngTransparencyChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] pngEndChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    }

    public ImageBank(Engine owner) {
        this.owner = owner;
    }

    public final void load(String fileName) {
        this.data = owner.readResource(fileName);
    }

    /**
     * Returns the start offset and leaves cursor just past the zero byte. The data must contain
     * that zero byte.
     */
    public final int skipString() {
        int start = this.cursor;
        while (this.data[this.cursor] != 0) {
            this.cursor++;
        }

        this.cursor++;
        return start;
    }

    /**
     * Reads a little-endian 32-bit int, rebuilding each byte unsigned from bits 1-7 and bit 0.
     * Bytes 5, 1, 0, 0 give 261.
     */
    public final int readInt(int pos) { // Obtenemos un integer, pero con "ofuscación"
        return ((
                ( data[pos+0] >> 1 & 0x7f ) << 0 | 
                ( data[pos+1] >> 1 & 0x7f ) << 8 |
                ( data[pos+2] >> 1 & 0x7f ) << 16 |
                ( data[pos+3] >> 1 & 0x7f ) << 24 
                ) << 1) + ((
                (data[pos+ 0] & 1) << 0 |
                (data[pos+ 1] & 1) << 8 |
                (data[pos+ 2] & 1) << 16 |
                 (data[pos+ 3] & 1) << 24
                ));
    }

    /**
     * The ints at 0 and 4 are followed by zero-terminated strings from offset 8. A leading byte 1
     * adds the string to stringIndices, and its stored offset skips that flag byte.
     */
    public final void prepare() {
        int index = 0;
        stringCount = readInt(0);
        stringOffsets = new int[stringCount];

        indexCount = readInt(4);
        stringIndices = new short[indexCount];

        cursor = 8;
        for (int i = 0; i < stringCount; i++) {

            // A 1 as the first byte means the string is in the index
            if (0x01 == this.data[this.cursor]) {
                stringIndices[index] = (short) i;
                index++;
                this.cursor++;
            }
            stringOffsets[i] = skipString();
        }
        
        // Creamos el lugar de la memoria donde
        // guardaremos la decodificación de cualquier string
        decodeBuffer = new char[ 128 ]; // Tamaño máximo esperado para una string
    }

    /**
     * Decodes string entry + stringIndices[index]. Bytes with the high bit set become (b & 127) +
     * 134, so 0x80 gives 134. The text must stay under 128 chars.
     */
    public final int selectEntry( int entry, int index ) {
        entry += stringIndices[index];
        
        index = stringOffsets[entry];
        
        int i;
        for (i=0; data[index + i] != 0; i++)
        {
            decodeBuffer[i]=(char)(data[index+i]&127);
            if(data[index+i]<0) decodeBuffer[i]+=134;
        }

        decodeBuffer[i]=0; // Terminador de la cadena

        return i;
    }
}

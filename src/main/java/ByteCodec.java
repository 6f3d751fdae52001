/**
 * Converts ints to and from four bytes, most significant first, and packs float arrays into byte
 * arrays through each float's int bit pattern and back.
 */
class ByteCodec {


    // [ int

    public static final byte[] intToBytes( int val ) {

        byte[] b = new byte[ 4 ];

        // Byte i takes bits (3 - i) * 8 upward, so 0x01020304 becomes {1, 2, 3, 4}.
        for( byte i = 0; i <= 3; i++ )
            b[ i ] = ( byte ) ( val >>> ( 3 - i ) * 8 );

        return b;

    }

    public static final int bytesToInt( byte[] b ) {

        int n = 0;

        for( byte i = 0; i <= 3; i++ ) {

            int ni = 0;

            // A negative byte would sign-extend. Clearing bit 7 and then OR-ing 0x80 gives
            // 128..255 instead, so byte -1 becomes 255.
            if( b[ i ] < 0 ) {

                b[ i ] &= 127;
                ni = b[ i ] | 0x80;

            } else
                ni = b[ i ];

            n |= ni;

            // The last byte is not shifted, so the first byte ends up in the top eight bits.
            if( i < 3 )
                n <<= 8;

        }

        return n;

    }

    // [ float

    public static final byte[] floatsToBytes( float[] farr ) {

        byte[] barr = new byte[ farr.length * 4 ];
        byte[] bval;

        for( int i = 0; i < farr.length; i++ ) {

            bval = intToBytes( Float.floatToIntBits( farr[ i ] ) );
            barr[ i * 4 + 0 ] = bval[ 0 ];
            barr[ i * 4 + 1 ] = bval[ 1 ];
            barr[ i * 4 + 2 ] = bval[ 2 ];
            barr[ i * 4 + 3 ] = bval[ 3 ];

        }

        return barr;

    }

    public static final float[] bytesToFloats( byte[] barr ) {

        // Trailing bytes past a multiple of four are dropped: ten bytes give two floats.
        float[] farr = new float[ barr.length / 4 ];
        byte[] bval;

        for( int i = 0; i < farr.length; i++ ) {

            // A fresh array is needed because bytesToInt writes masked values back into its
            // argument, and this leaves barr unchanged.
            bval = new byte[ 4 ];
            bval[ 0 ] = barr[ i * 4 + 0 ];
            bval[ 1 ] = barr[ i * 4 + 1 ];
            bval[ 2 ] = barr[ i * 4 + 2 ];
            bval[ 3 ] = barr[ i * 4 + 3 ];
            farr[ i ] = Float.intBitsToFloat( bytesToInt( bval ) );

        }

        return farr;

    }

}

/**
 * Mutable 3D vector in 16.16 fixed point. Most operations overwrite this and return it for
 * chaining, so callers reuse scratch instances instead of allocating. Products, lengths and
 * normalization go through FixedMath. The static constants are ordinary mutable instances, so
 * calling a mutator on one changes it for every user.
 */
public class Vector3D
{
	// Predefined axial constants, 16.16 fixed-point
	// Unit vectors
	static final Vector3D X_AXIS = new Vector3D( 65536, 0, 0 );
	static final Vector3D Y_AXIS = new Vector3D( 0, 65536, 0 );
	static final Vector3D Z_AXIS = new Vector3D( 0, 0, 65536 );

	// Directional constants (same magnitudes, just opposite signs where needed)
	static final Vector3D UP      = new Vector3D( 0, 65536, 0 ); // +Y
	static final Vector3D DOWN    = new Vector3D( 0, -65536, 0 );
	static final Vector3D LEFT    = new Vector3D( -65536, 0, 0 );
	static final Vector3D RIGHT   = new Vector3D( 65536, 0, 0 ); // +X
	static final Vector3D FORWARD = new Vector3D( 0, 0, 65536 ); // +Z

	// Components in 16.16 fixed-point
	int xCoord;
	int yCoord;
	int zCoord;

	public Vector3D()
	{
	}




	public Vector3D( int tX, int tY, int tZ )
	{
		xCoord = tX;
		yCoord = tY;
		zCoord = tZ;
	}


	public Vector3D( Vector3D v )
	{
		xCoord = v.xCoord;
		yCoord = v.yCoord;
		zCoord = v.zCoord;
	}


	int distanceSquared( Vector3D o )
	{
		// The result is a 16.16 value: a difference of (1.0, 0, 0) gives 65536. The int result
		// overflows once the sum reaches 32768.0 (raw 2^31), for example with one component
		// difference of about 181.0.
		return FixedMath.square( xCoord - o.xCoord ) + FixedMath.square( yCoord - o.yCoord ) + FixedMath.square( zCoord - o.zCoord );
	}




	public Vector3D cross( Vector3D b )
	{
		// The old x and y are kept because they are overwritten before the later lines read them;
		// z is read in the first two lines before it is written in the third.
		int curX = xCoord;
		int curY = yCoord;
		xCoord = FixedMath.mul( curY, b.zCoord )   - FixedMath.mul( zCoord, b.yCoord );
		yCoord = FixedMath.mul( zCoord, b.xCoord ) - FixedMath.mul( curX, b.zCoord );
		zCoord = FixedMath.mul( curX, b.yCoord )   - FixedMath.mul( curY, b.xCoord );
		return this;
	}


	public Vector3D subtract( Vector3D b )
	{
		xCoord -= b.xCoord;
		yCoord -= b.yCoord;
		zCoord -= b.zCoord;
		return this;
	}


	public Vector3D setDifference( Vector3D a, Vector3D b )
	{
		// Each component reads its inputs before writing, so a or b may be this.
		xCoord = a.xCoord - b.xCoord;
		yCoord = a.yCoord - b.yCoord;
		zCoord = a.zCoord - b.zCoord;
		return this;
	}


	public Vector3D add( Vector3D b )
	{
		xCoord += b.xCoord;
		yCoord += b.yCoord;
		zCoord += b.zCoord;
		return this;
	}


	public Vector3D setSum( Vector3D a, Vector3D b )
	{
		xCoord = a.xCoord + b.xCoord;
		yCoord = a.yCoord + b.yCoord;
		zCoord = a.zCoord + b.zCoord;
		return this;
	}


	public Vector3D scale( int s )
	{
		// s is 16.16, so 0x8000 halves each component.
		xCoord = FixedMath.mul( xCoord, s );
		yCoord = FixedMath.mul( yCoord, s );
		zCoord = FixedMath.mul( zCoord, s );
		return this;
	}




	public int dot( Vector3D o )
	{
		// Each product is truncated by its own shift before the three are summed.
		return FixedMath.mul( xCoord, o.xCoord ) + FixedMath.mul( yCoord, o.yCoord ) + FixedMath.mul( zCoord, o.zCoord );
	}




	public Vector3D normalize()
	{
		int len2 = dot( this );
		// A squared length of 6 raw units or less gives a zero vector instead of dividing by a
		// near-zero length.
		if( len2 <= 6 )
		{
			xCoord = 0;
			yCoord = 0;
			zCoord = 0;
			return this;
		}

		// For (3.0, 4.0, 0), len2 is 25.0 and len is 5.0, giving (39321, 52428, 0), about (0.6,
		// 0.8, 0).
		int len = FixedMath.sqrt( len2 );
		xCoord = FixedMath.div( xCoord, len );
		yCoord = FixedMath.div( yCoord, len );
		zCoord = FixedMath.div( zCoord, len );
		return this;
	}


	public String toString()
	{
		// format prints the raw fraction bits, so 1.5 appears as 1.32768.
		return "[Vector3D: X = " + FixedMath.format( xCoord ) + ", Y = " + FixedMath.format( yCoord ) + ", Z = " + FixedMath.format( zCoord ) + "]";
	}




	public boolean equals( Object o )
	{
		// Compares raw components exactly, with no tolerance.
		if( this == o ) return true;
		if( !( o instanceof Vector3D ) ) return false;

		Vector3D b = (Vector3D)o;
		if( xCoord != b.xCoord ) return false;
		if( yCoord != b.yCoord ) return false;
		return zCoord == b.zCoord;
	}

	public Vector3D set( Vector3D o )
	{
		xCoord = o.xCoord;
		yCoord = o.yCoord;
		zCoord = o.zCoord;
		return this;
	}

	public Vector3D setComponents( int x, int y, int z )
	{
		xCoord = x;
		yCoord = y;
		zCoord = z;
		return this;
	}


	/**
	 * Sets this to d reflected about the unit normal n: d - 2(d.n)n. The dot product and n are read
	 * before any write, so this may be n or d.
	 */
	public Vector3D setReflection( Vector3D n, Vector3D d )
	{
		int k = d.dot( n ) << 1;
		int nX = n.xCoord;
		int nY = n.yCoord;
		int nZ = n.zCoord;
		xCoord = d.xCoord - FixedMath.mul( k, nX );
		yCoord = d.yCoord - FixedMath.mul( k, nY );
		zCoord = d.zCoord - FixedMath.mul( k, nZ );
		return this;
	}


	public int lengthSquared()
	{
		// Same 16.16 overflow limit as distanceSquared.
		return dot( this );
	}


}

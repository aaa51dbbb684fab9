/**
 * Provides static methods for performing fixed point (16.16) math and other integer arithmetic with
 * 32-bit integer values.
 */
public final class FixedMath
{

	//------------------------------------------------------------------------------

	private static final int[] SIN_TABLE = {
		0,
		1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742,
		15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729,
		29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
		42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643,
		52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396,
		59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104,
		64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536
	};

	private static final int[] ACOS_TABLE = {
		205887, 197690, 194287, 191670, 189460, 187509, 185741, 184113,
		182594, 181165, 179810, 178519, 177282, 176094, 174949, 173841,
		172768, 171725, 170710, 169722, 168757, 167813, 166890, 165986,
		165099, 164229, 163374, 162534, 161707, 160893, 160091, 159301,
		158522, 157753, 156994, 156244, 155503, 154771, 154047, 153331,
		152622, 151921, 151226, 150538, 149856, 149181, 148511, 147847,
		147189, 146535, 145887, 145244, 144605, 143971, 143341, 142716,
		142095, 141478, 140864, 140254, 139648, 139046, 138446, 137851,
		137258, 136668, 136081, 135498, 134917, 134338, 133763, 133190,
		132619, 132051, 131485, 130921, 130360, 129801, 129243, 128688,
		128135, 127584, 127034, 126486, 125940, 125396, 124853, 124312,
		123772, 123234, 122697, 122161, 121627, 121094, 120563, 120032,
		119503, 118975, 118447, 117921, 117396, 116872, 116348, 115826,
		115304, 114784, 114263, 113744, 113225, 112707, 112190, 111673,
		111157, 110641, 110126, 109611, 109096, 108582, 108068, 107555,
		107042, 106529, 106016, 105504, 104992, 104479, 103967, 103455,
		102943, 102431, 101919, 101407, 100895, 100383, 99870, 99357,
		98845, 98331, 97818, 97304, 96790, 96276, 95761, 95246, 94730,
		94213, 93697, 93179, 92661, 92142, 91623, 91103, 90582, 90060,
		89538, 89015, 88490, 87965, 87439, 86912, 86384, 85854, 85324,
		84792, 84259, 83725, 83189, 82653, 82114, 81575, 81033, 80491,
		79946, 79400, 78852, 78303, 77751, 77198, 76643, 76086, 75526,
		74965, 74401, 73836, 73267, 72697, 72124, 71548, 70970, 70389,
		69805, 69218, 68629, 68036, 67440, 66841, 66238, 65632, 65022,
		64409, 63792, 63170, 62545, 61915, 61281, 60643, 59999, 59351,
		58698, 58039, 57375, 56706, 56030, 55348, 54660, 53966, 53264,
		52556, 51839, 51115, 50383, 49642, 48893, 48134, 47365, 46585,
		45795, 44993, 44179, 43353, 42512, 41657, 40787, 39900, 38996,
		38073, 37130, 36165, 35176, 34161, 33119, 32045, 30938, 29792,
		28604, 27368, 26077, 24722, 23292, 21774, 20145, 18378, 16426,
		14216, 11600, 8197, 0
	};

	//------------------------------------------------------------------------------

	private static final int abs( int a )
	{
		return a >= 0 ? a : -a;
	}

	/**
	 * Multiplies two 16.16 numbers.
	 */
	static final int mul( int a, int b )
	{
		// The product is taken in long so it cannot overflow before the shift. Example: 1.5 * 2.0
		// = 98304 * 131072 >> 16 = 196608, which is 3.0.
		return (int)( ( (long)a * b ) >> 16 );
	}

	/**
	 * Divides two 16.16 numbers.
	 */
	static final int div( int a, int b )
	{
		// A zero divisor returns Integer.MAX_VALUE for any dividend, including negative ones,
		// instead of throwing.
		if( b != 0 )
			return (int)( ( ( (long)a << 16 ) / b ) );
		return Integer.MAX_VALUE;
	}

	/**
	 * Squares a 16.16 number.
	 */
	static final int square( int a )
	{
		return mul( a, a );
	}

	/**
	 * Returns the arc cosine of a number in the range [-1, 1] in radians as a 16.16 value in the
	 * range [0, PI].
	 **/
	static final int acos( int v )
	{
		// Maps [-1, 1] onto [0, 256] in 16.16: v + 1.0 spans 0..2.0, and << 7 multiplies by 128.
		// The integer part indexes the table and the low 16 bits interpolate toward the next
		// entry. Example: acos(0) gives index 128, which returns 102943.
		v = ( v + 0x10000 ) << 7;
		int index = v >> 16;
		if( index >= 0 )
		{
			if( index <= 255 )
			{
				int curValue = ACOS_TABLE[index];
				return curValue + (int)( ( (long)( v & 0xFFFF ) * ( ACOS_TABLE[index + 1] - curValue ) ) >> 16 );
			}
			// Inputs at or above 1.0 return 0. Inputs below -1.0 return the table's first value.
			return 0;
		}
		return 205887;
	}

	/**
	 * Evaluates the 16.16 polynomial v * (1 + v * (a - v * (b - v * (c - v * d)))), which
	 * approximates the arc tangent of v for v in [0, 1]: atan(1.0) gives 51489, about PI / 4.
	 */
	static final int atan( int v )
	{
		return mul( v, 0x10000 + mul( v, 0x2AA - mul( v, 0x694D - mul( v, 0x3722 - mul( v, 0x75E ) ) ) ) );
	}

	/**
	 * Returns the square root of a 16.16 value as a 16.16 value.
	 */
	public static final int sqrt( int v )
	{
		// Zero and negative inputs return 0.
		if( v <= 0 )
			return 0;

		// Values below 1.0 are reciprocated before and after the iteration. The reciprocal is a
		// long, since raw 1 and 2 give 2^32 and 2^31.
		long i = v < 0x10000 ? 0x100000000L / v : v;

		// Range reduction; the result is shifted back by s afterwards.
		int s = 0;
		// Shifting i right by 2s divides its root by 2^s, which is undone by i <<= s. Example:
		// 0x20000000 >> 12 = 0x20000 with s = 6.
		if( i > 0x100000 )
		{
			if( i > 0x1000000 )
			{
				if( i > 0x10000000 )
				{
					i >>= 12;
					s = 6;
				}
				else
				{
					i >>= 8;
					s = 4;
				}
			}
			else
			{
				i >>= 4;
				s = 2;
			}
		}

		long dividend = i << 16;

		// Newton's method:  r(i+1) = 0.5 * ( r(i) + ( v / r(i) ) ).
		i = ( 0x20000 + (int)( dividend / 0x20000 ) ) >> 1;
		i = ( i + (int)( dividend / i ) ) >> 1;
		i = ( i + (int)( dividend / i ) ) >> 1;
		i = ( i + (int)( dividend / i ) ) >> 1;

		i <<= s;
		if( v < 0x10000 )
			i = (int)( 0x100000000L / i );
		return (int)i;
	}

	//------------------------------------------------------------------------------

	/**
	 * Converts a 16.16 value to an integer by round-to-nearest.
	 */
	public static final int toInt( int v )
	{
		// Adding 0.5 before the arithmetic shift rounds halves upward: 1.5 becomes 2, and -1.5
		// becomes -1.
		return v + 0x8000 >> 16;
	}

	/**
	 * Converts an integer to a 16.16 number.
	 */
	public static final int fromInt( int v )
	{
		// Only integers in [-32768, 32767] survive the shift.
		return v << 16;
	}

	/**
	 * Returns a string representation of a 16.16 value.
	 */
	static final String format( int v )
	{
		// The fraction prints as the raw 16-bit numerator, not as decimal digits. Example: 1.5
		// prints as "1.32768".
		return ( v >= 0 ? "" : "-" ) + String.valueOf( abs( v ) >> 16 ) + "." + String.valueOf( abs( v ) & 0xFFFF );
	}
}

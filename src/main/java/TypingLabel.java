import javax.microedition.lcdui.Graphics;

public final class TypingLabel
{
	// Per-channel color values indexed by state
	private static int[] paletteRed = {
		0xFF, 0x32, 0x32,  0xFF, 0x25, 0x00
	};

	private static int[] paletteWhite = {
		0xFF, 0xFF, 0xFF,  0xFF, 0x4B, 0x00
	};

	private static int[] paletteDark = {
		0xFF, 0x32, 0x32,  0x00, 0x24, 0x00
	};

	private static int[] paletteGreenLow = {
		0xFF, 0x5F, 0xFF,  0x5F, 0x30, 0x00
	};

	private static int[] paletteGreenMid = {
		0xFF, 0x8F, 0xFF,  0x8F, 0x30, 0x00
	};

	private static int[] paletteGreenHigh = {
		0xFF, 0xD2, 0xFF,  0xD2, 0x30, 0x00
	};

	// Palette indices layout:
	// [0] = highlighted color
	// [1] = typing color
	// [2] = shown color, also the fade start when not highlighted
	// [3] = selected color
	// [4] = fade target color
	// [5] = current interpolated fade color

	private static int[] redLevels   = paletteRed;
	/**
	 * These arrays are static and shared, and update writes index 5. All labels therefore share
	 * one fade color, and each channel draws from a different palette.
	 */
	private static int[] greenLevels = paletteWhite;
	private static int[] blueLevels  = paletteDark;

	private int slot;                    //Slot value given at construction.
	private boolean highlighted = false;  //True when touched/pressed (changes color palette).
	private String text         = null;   //Source string to render.
	private int textLength      = 0;    //Cached string length for typing logic.
	private int visibleChars    = 0;    //Number of characters currently revealed by the typing effect.
	private int frameDelta      = 0;  //Time since the previous update.
	private int charAccumulator = 0;
	private int fadeStart       = 0;  //Fade start timestamp.
	private int fadeProgress    = 0;  //Fade progress value (fixed-point 0..1 via FixedMath).
	private int posX;                    //Screen X.
	private int posY;                    //Screen Y.
	private int moveStart          = 0;    //Move start timestamp.
	private int moveDuration       = 0;    //Move duration.
	private int startX;                  //Move start X.
	private int startY;                  //Move start Y.
	private int targetX;                 //Move target X.
	private int targetY;                 //Move target Y.
	private boolean moving         = false;  //True while a move is in progress.
	/**
	 * States: 6 is hidden and draws nothing, 1 is typing, 2 is shown, 3 is selected, and 5 is
	 * fading.
	 */
	private int state              = 6;        //Display/animation state.
	private int clock              = 0;  //Last update timestamp.


	public TypingLabel( String s, int slot )
	{
		text = s;
		this.slot = slot;
		textLength = text.length();
	}


	public void advance( int newState )
	{
		// Values not listed are ignored. 1 types only from hidden, 2 shows from hidden or
		// selected, 3 selects only from shown, and 5 fades only from shown, starting at the
		// current clock.
		switch( newState )
		{
		case 0:
			this.highlighted = true;
			break;
		case 1:
			if( this.state == 6 )
			{
				this.state = 1;
				this.visibleChars = 0;
			}
			break;
		case 2:
			if( this.state == 3 || this.state == 6 )
			{
				this.state = 2;
			}
			break;
		case 3:
			if( this.state == 2 )
			{
				this.state = 3;
			}
			break;
		case 5:
			if( this.state == 2 )
			{
				this.state = 5;
				this.fadeStart = this.clock;
			}
			break;
		default:
			break;
		}
	}


	public int getState()
	{
		return this.state;
	}


	public void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
	}

	/**
	 * textLength follows the new text, and typing shows no more of it than it holds.
	 */
	public void setText( String s )
	{
		this.text = s;
		this.textLength = s.length();
		this.visibleChars = Math.min( this.visibleChars, this.textLength );
	}


	public void startMove( int x, int y, int duration )
	{
		startX = posX;
		startY = posY;
		targetX = x;
		targetY = y;
		moveDuration = duration;
		this.moveStart = clock;
		this.moving = true;
		this.state = 2;
	}

	public void update( int time )
	{
		// A clock of 0 means no update has happened yet, so the first frameDelta is 0.
		if( this.clock == 0 )
		{
			this.clock = time;
		}
		this.frameDelta = time - this.clock;
		this.clock = time;
		if( this.state == 1 )
		{
			this.charAccumulator = this.charAccumulator + this.frameDelta;
			// Reveals one char per 25 ms, and the remainder is dropped. Example: 60 ms reveals 2
			// chars and loses 10 ms. Typing switches to shown once the count passes textLength.
			if( this.charAccumulator > 25 )
			{
				this.visibleChars = this.visibleChars + this.charAccumulator / 25;
				this.charAccumulator = 0;
				if( this.visibleChars > this.textLength )
				{
					this.visibleChars = this.textLength;
					this.state = 2;
				}
			}
		}
		if( this.state == 5 )
		{
			if( this.clock < this.fadeStart + 500 )
			{
				// Example: 250 ms elapsed gives 32768, which is 0.5. The fade blends from index 2,
				// or from 0 when highlighted, toward index 4.
				this.fadeProgress = FixedMath.div( this.clock - this.fadeStart, 500 );
				int fadeFrom = 2;
				if( this.highlighted )
				{
					fadeFrom = 0;
				}
				this.redLevels[5] = FixedMath.mul( this.redLevels[fadeFrom], 0x10000 - this.fadeProgress ) + FixedMath.mul( this.redLevels[4], this.fadeProgress );
				this.greenLevels[5] = FixedMath.mul( this.greenLevels[fadeFrom], 0x10000 - this.fadeProgress ) + FixedMath.mul( this.greenLevels[4], this.fadeProgress );
				this.blueLevels[5] = FixedMath.mul( this.blueLevels[fadeFrom], 0x10000 - this.fadeProgress ) + FixedMath.mul( this.blueLevels[4], this.fadeProgress );
			}
			else
			{
				// After 500 ms the label becomes hidden.
				this.state = 6;
			}
		}
		if( this.moving )
		{
			// A duration of 0 makes div return MAX_VALUE, so the label jumps straight to the
			// target.
			int moveProgress = FixedMath.div( this.clock - this.moveStart, this.moveDuration );
			if( moveProgress < 0x10000 )
			{
				int dx = this.targetX - this.startX;
				int dy = this.targetY - this.startY;
				this.posX = this.startX + FixedMath.mul( dx, moveProgress );
				this.posY = this.startY + FixedMath.mul( dy, moveProgress );
			}
			else
			{
				this.moving = false;
				this.posX = this.targetX;
				this.posY = this.targetY;
			}
		}
	}

	public void render( Graphics g )
	{
		g.setFont( App.textFont );
		switch( this.state )
		{
		case 1:
			if( this.highlighted )
				g.setColor( this.redLevels[0], this.greenLevels[0], this.blueLevels[0] );
			else
				g.setColor( this.redLevels[1], this.greenLevels[1], this.blueLevels[1] );

			// Draws the revealed prefix plus an underscore cursor. Anchor 20 is TOP | LEFT.
			MenuScreen.drawText( g, new StringBuffer().append( this.text.substring( 0, this.visibleChars ) ).append( "_" ).toString(), this.posX, this.posY, 20 );
			break;
		case 3:
			g.setColor( this.redLevels[3], this.greenLevels[3], this.blueLevels[3] );
			MenuScreen.drawText( g, this.text, this.posX, this.posY, 20 );
			// The selection marker is drawn 10 px left of the text.
			MenuScreen.drawText( g, ">", this.posX - 10, this.posY, 20 );
			break;
		case 5:
			g.setColor( this.redLevels[this.state], this.greenLevels[this.state], this.blueLevels[this.state] );
			MenuScreen.drawText( g, this.text, this.posX, this.posY, 20 );
			break;
		case 6:
			break;
		default:
			// Covers the shown state and any other unlisted state, using the palette entry that
			// matches the state.
			if( this.highlighted )
				g.setColor( this.redLevels[0], this.greenLevels[0], this.blueLevels[0] );
			else
				g.setColor( this.redLevels[this.state], this.greenLevels[this.state], this.blueLevels[this.state] );
			MenuScreen.drawText( g, this.text, this.posX, this.posY, 20 );
			break;
		}
	}

}

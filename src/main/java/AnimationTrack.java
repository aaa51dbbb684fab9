/*
 * Drives M3G animation controllers for target objects through one static linked list of started
 * tracks. start links the track, gives its controller weight 1 and sets the position to resume
 * from; stop unlinks it, caches the position and sets the weight to 0. updateAll animates each
 * target, and once progress (a 16.16 fraction of the controller's active interval) reaches 65536
 * it stops the track and calls its listener.
 */
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Object3D;

public final class AnimationTrack
{

	/**
	 * World time in milliseconds, shared by all tracks; start overwrites it with the system clock,
	 * and setTime sets it otherwise.
	 */
	private static   int currentTime    = (int)System.currentTimeMillis();
	private static   AnimationTrack activeHead;       //Linked-list head for active tracks.
	private final AnimationController controller;     //Underlying controller affected by start/stop.
	private final Object3D target;                   //Target object receiving animate() updates.
	private AnimationTrack nextActive;                //Active-list linkage used during update sweeps.
	private float position;                   //Cached playback position restored on start.
	private float duration;                   //Active interval length used for speed normalization.
	private float speedFactor;                //Derived speed factor for fixed-point conversions.
	private Listener listener;
	boolean rewindOnStop;

	private AnimationTrack( AnimationController ac, Object3D t )
	{
		controller = ac;
		target = t;
		rewindOnStop = true;
	}

	public final static AnimationTrack create( AnimationHolder animHolder, int trackId, Object3D target )
	{
		AnimationController ac = (AnimationController)animHolder.group.find( trackId );
		if( ac == null )
		{
			System.out.println( "Did NOT find animation " + trackId );
		}
		if( ac == null )
		{
			return null;
		}
		// Weight 0 keeps the controller from affecting the target until start.
		ac.setWeight( 0.0f );
		return new AnimationTrack( ac, target );
	}

	static final void setTime( int t )
	{
		currentTime = t;
	}

	static final void updateAll()
	{
		AnimationTrack p = activeHead;
		while( p != null )
		{
			// Read before stop, which unlinks p and clears its nextActive.
			AnimationTrack next = p.nextActive;
			p.target.animate( currentTime );

			if( p.getFixedPosition() >= 65536 )  // 1.0 in 16.16
			{
				p.stop();

				if( p.listener != null )
				{
					p.listener.onEvent( p );
				}
			}
			p = next;

		}
	}

	void setListener( Listener listener )
	{
		this.listener = listener;
	}


	public final void start()
	{
		AnimationTrack node;
		for( node = activeHead; node != null && node != this; node = node.nextActive )
		{
		}
		if( node != this )
		{
			nextActive = activeHead;
			activeHead = this;
		}
		// Duration and speedFactor are computed on the first start: an interval of 2000 ms gives a
		// speedFactor of 65536 / 2000 = 32.768.
		float duration = this.duration;
		if( duration < 1.0f )
		{
			AnimationController controller = this.controller;
			this.duration = duration = controller.getActiveIntervalEnd() - controller.getActiveIntervalStart();
			this.speedFactor = 0x10000 / duration;
		}
		AnimationController controller = this.controller;
		controller.setActiveInterval( 0, 0 );
		// Resumes from the cached position, mapped onto the freshly read clock.
		controller.setPosition( position, currentTime = (int)System.currentTimeMillis() );
		controller.setWeight( 1.0f );
	}

	public final void stop()
	{
		// If this track is not in the list, the search ends at null and nothing is unlinked.
		if( activeHead != this )
		{
			AnimationTrack node = activeHead;
			while( node != null && node.nextActive != this )
				node = node.nextActive;
			if( node != null )
				node.nextActive = this.nextActive;
		}
		else
		{
			activeHead = nextActive;
		}
		this.nextActive = null;
		AnimationController controller = this.controller;
		// Cached before any rewind, so a later start resumes where the track stopped.
		this.position = controller.getPosition( currentTime );
		if( rewindOnStop )
		{
			controller.setPosition( 0.0f, currentTime );
			target.animate( currentTime );
		}
		controller.setWeight( 0.0f );
	}

	public final int isPlaying()
	{
		float weight = this.controller.getWeight();
		return weight > 0.0f && ( 0x10000 > getFixedPosition() ) ? 1 : 0;
	}

	public final int getFixedPosition()
	{
		// Also refreshes the cached position. With a speedFactor of 32.768, position 1000 gives
		// 32768, or 0.5. Before the first start, speedFactor is 0 and this returns 0.
		return (int)( this.speedFactor * ( this.position = this.controller.getPosition( currentTime ) ) );
	}

	public final void setFixedPosition( int p )
	{
		AnimationController controller = this.controller;
		// isPlaying caches the controller's position, so it is asked before the new one is set.
		boolean playing = this.isPlaying() == 1;
		// p / 65536 times duration: p 32768 with duration 2000 gives 1000. When the track is not
		// playing, the value waits for the next start.
		this.position = p * 1.5258789e-05f * this.duration;
		if( playing )
		{
			controller.setPosition( this.position, currentTime );
		}
	}

}

/**
 * Homing seeker projectile taken from a shared pool, steered toward its target and detonated on
 * proximity, timeout or ray hit.
 */
public class Seeker extends Vector3D
{
	private static Seeker idleHead;      //Head of the pool of idle seekers.
	private Seeker nextInList;           //Link in the idle pool.
	private static Seeker activeHead;    //Head of the list of seekers in flight.
	private Seeker nextActive;           //Link in the in-flight list.
	private int stepLimit;               //Distance moved per update.
	private int ageFrames;               //Updates since launch, driving timeouts and behavior gates.
	private Positioned target;           //Optional target reference for homing behavior
	SceneNode node;
	SceneNode pose;                      //Child node whose orientation gives the flight direction.
	boolean active;                      //True while the seeker is in flight.
	private static final Vector3D tmpTarget = new Vector3D();
	private static final Vector3D tmpDelta = new Vector3D();
	private static final Vector3D tmpA = new Vector3D();
	private static final Vector3D tmpB = new Vector3D();
	private static final Vector3D tmpC = new Vector3D();

	/**
	 * Creates a seeker around the given scene node and puts it into the idle pool.
	 */
	private Seeker( SceneNode root )
	{
		node = root;
		node.setOrientationFrom( null );
		pose = node.getChild( 0 );
		pose.reset();
		release();
	}

	static void init()
	{
		// Two seekers are created in total: one around the loaded child and one around its
		// duplicate.
		SceneNode root = GameObject.loadNode( 0x2F6D6118 );
		root.reset();
		SceneNode child = root.getChild( 0 );
		new Seeker( child );
		root = child.duplicate();
		new Seeker( root );
	}

	/**
	 * Only pushes this seeker onto the idle pool. Callers must unlink it from the in-flight list
	 * themselves, and nextActive is left untouched.
	 */
	private void release()
	{
		active = false;
		node.setEnabled( false );
		nextInList = idleHead;
		idleHead = this;
	}

	static void releaseAll()
	{
		Seeker pSeeker;
		// Iteration continues safely because release does not change nextActive. The list head is
		// cleared afterwards.
		for (pSeeker = activeHead; pSeeker != null; pSeeker = pSeeker.nextActive)
		{
			pSeeker.release();
		}
		Seeker.activeHead = null;
	}


	static boolean spawn( Vector3D position, PlayerShip ship )
	{
		// Returns false when the idle pool is empty. Otherwise the seeker moves to the head of the
		// in-flight list.
		Seeker pSeeker = idleHead;

		if( pSeeker != null )
		{
			idleHead = pSeeker.nextInList;
			pSeeker.nextActive = activeHead;
			activeHead = pSeeker;

			pSeeker.target = ship.target;

			pSeeker.ageFrames = 0;

			//position
			pSeeker.node.copyPosition( position );

			//speed
			pSeeker.stepLimit = 0x4CCC;
			// The step is 0x4CCC, about 0.3, raised to the ship's speed when that is larger.
			if( pSeeker.stepLimit < ship.stepBudget )
			{
				pSeeker.stepLimit = ship.stepBudget;
			}

			pSeeker.pose.setOrientationFrom( ship.modelNode );

			pSeeker.active = true;
			pSeeker.node.setEnabled( true );
			return true;
		}

		return false;
	}

	private void stopWith( int scale )
	{
		release();
		NodeOps.applyEffect( node, scale, 0 );
	}

	private void aimAtTarget()
	{
		// The tmp vectors are shared scratch space. Here tmpTarget holds the target position in this
		// seeker's space.
		this.node.toSpace( tmpTarget.set( this.target.mainNode ), 5 );
		this.pose.toSpace( tmpDelta.set( Vector3D.Y_AXIS ), 0 );
		tmpDelta.subtract( this.pose );
		// Steers only while the target lies ahead of the flight direction.
		if( tmpDelta.dot( tmpTarget.normalize() ) > 0 )
		{
			tmpA.set( tmpDelta );
			tmpB.set( tmpDelta.cross( tmpTarget ) );
			// 102943 is PI/2, so this is PI/2 minus an arc cosine. Steering happens only below
			// 45875, and each update turns at most 5767, with the sign reversed.
			int angle = 102943 - FixedMath.acos( tmpA.dot( tmpDelta.cross( tmpTarget ).normalize() ) );
			if( Math.abs( angle ) < 45875 )
			{
				if( angle > 5767 )
					angle = -5767;
				else if( angle < -5767 )
					angle = 5767;
				else
					angle = -angle;
				this.pose.rotate( angle, tmpB );
			}
		}
	}

	private void completeWith( GameObject victim, int scale )
	{
		victim.addTicks( 100, 3 );
		stopWith( scale );
	}

	private void completeWithTarget()
	{
		this.completeWith( this.target, 65536 );
	}

	/**
	 * Updates all seekers in flight: times them out, aims them toward targets and explodes them on
	 * proximity contact.
	 */
	static final void updateAll()
	{
		if( activeHead != null )
		{
			Seeker prev = null;
			Seeker cur  = activeHead;
			do
			{
				boolean removeCur = false;

				// For the first 5 updates there is no homing. After 50 updates the seeker times
				// out.
				int ageFrames = ++cur.ageFrames;
				if( ageFrames > 5 )
				{
					if( ageFrames > 50 )
					{
						cur.stopWith( 65536 );
						removeCur = true;
					}
					else
					{
						GameObject tHandle = cur.target;
						if( tHandle != null )
						{
							int dist = cur.node.distanceSquared( ( (Positioned)tHandle ).mainNode );
							// Detonates at a distance of 2621 or less. Beyond that, it homes only
							// up to 26214400.
							if( dist <= 2621 )
							{
								cur.completeWithTarget();
								removeCur = true;
							}
							else if( dist <= 26214400 )
							{
								cur.aimAtTarget();
							}
						}
					}
				}

				if( removeCur )
				{
					// prev is kept, so the next surviving node is linked correctly. cur.nextActive
					// is still valid after release.
					if( prev != null )
						prev.nextActive = cur.nextActive;
					else
						activeHead = cur.nextActive;
					// prev stays the same
				}
				else
				{
					prev = cur;
				}
			}
			while( ( cur = cur.nextActive ) != null );
		}
	}

	/**
	 * Moves all seekers in flight forward and detonates those whose step ray hits an object.
	 */
	static final void updateAllSeeking()
	{
		Seeker pSeeker = activeHead;
		if( pSeeker != null )
		{
			// Removal from the in-flight list is done by stitching prev->next.
			Seeker pPrev = null;
			do
			{
				// tmpC becomes one step along the pose's Y axis.
				pSeeker.pose.toSpace( tmpC.setComponents( 0, pSeeker.stepLimit, 0 ), 4 );
				RayHit hit;
				GameObject hitObject;
				// No ray hits are taken during the first 5 updates.
				if( pSeeker.ageFrames > 5 && ( hit = RayHit.intersect( pSeeker, tmpC, pSeeker.stepLimit ) ) != null && ( hitObject = hit.getHitUserObject() ) != null )
				{
					pSeeker.completeWith( hitObject, 0x8000 );
					if( pPrev != null )
						pPrev.nextActive = pSeeker.nextActive;
					else
						activeHead = pSeeker.nextActive;
				}
				else
				{
					// The seeker itself is the position vector. It is updated and then copied to
					// the node.
					pSeeker.node.copyPosition( pSeeker.set( tmpC ) );
					pPrev = pSeeker;
				}
			}
			while( ( pSeeker = pSeeker.nextActive ) != null );
		}
	}

}

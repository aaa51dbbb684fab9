/*
 * Flies the player's craft and handles its weapons, collisions, HUD markers and loss of a life.
 * Key presses are mapped to action codes that latch input fields. Each frame, updateFlight turns
 * those fields into pitch, roll, gun and missile actions, and update ramps the throttle
 * (stepBudget), camera zoom and flame scales before advance moves the ship along its nose.
 * scanForTargets casts rays ahead to lock targets or detect impacts, feeding damage into progress
 * through addTicks. Once the inherited isCharged check passes, updateFlight starts a destruction
 * sequence whose scene events come back through onSelect. Most scratch vectors and several
 * settings are static and shared by every instance; loadAssets must run before scanning and
 * initCamera before projecting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public class PlayerShip extends Positioned implements SelectionListener {
   /**
    * Shared scratch vector reused by steerToward, the stabilizer and the emitIfPriority calls, so
    * its contents never survive from one of these uses to the next.
    */
   private static final Vector3D rotationScratch;
   private static final Vector3D tempVector;
   private static final Vector3D tempHeading;
   /**
    * Filled by loadAssets together with probeNodes.
    */
   static SceneNode launchPoint;
   /**
    * While set, updateFlight skips steering, crash handling and stabilization, and each key press
    * also calls SceneSwitcher.tick.
    */
   static boolean inMenu;
   /**
    * Static bounds for stepBudget that every launch overwrites; adjustThrottle and update clamp
    * the throttle into them.
    */
   private static int minThrottle;
   private static int maxThrottle;
   /**
    * One node per Config.modelIds entry; their positions, carried into world space, become the ray
    * origins in scanForTargets.
    */
   protected static SceneNode[] probeNodes;
   /**
    * Two missile launch points, shared by all instances and overwritten by each constructor;
    * fireMissile alternates between them through burstIndex.
    */
   protected static Vector3D[] burstOffsets;
   private static final Vector3D gunOffset;
   /**
    * Current lock target, set by findTarget or by the first lockable ray hit in scanForTargets,
    * and drawn by paintLockBox.
    */
   Positioned target;
   int missiles;
   int burstIndex;
   /**
    * Zero means a missile is ready. fireMissile sets it to 1 and advance counts it up, clearing it
    * when it passes 15, so 15 further updates pass before the next launch.
    */
   protected int fireCooldown;
   protected int gunCooldown;
   /**
    * Picks the armed or unarmed indicator pair in updateLights; false after construction, true
    * after resetState.
    */
   protected boolean armed;
   protected final AppearanceLookup effectHandle;
   /**
    * Ray origins for scanForTargets; only the even slots are filled and read.
    */
   private Vector3D[] scanVectors;
   /**
    * Nose direction in world space, rebuilt on each scan as the transformed Y axis point minus the
    * ship position.
    */
   private Vector3D scanDirection;
   private static final Vector3D scratchVector;
   /**
    * Holds the orientation saved before a pitch step so adjustPitch can restore it.
    */
   private static final float[] orientationBuffer;
   /**
    * Filled once by initCamera, while viewTransform is refreshed on every projectToScreen call.
    */
   private static final Transform projectionTransform;
   private static final Transform viewTransform;
   private static final float[] clipBuffer;
   static Camera activeCamera;
   /**
    * Written by projectToScreen and read straight afterwards by paintLockBox.
    */
   private int screenX;
   private int screenY;
   /**
    * Set by advance when the ship leaves the allowed space; updateFlight then steers back instead
    * of reading inputs.
    */
   private boolean outOfBounds;
   /**
    * With either flag clear, the matching kind of impact in scanForTargets crashes the ship
    * instead of bouncing it.
    */
   boolean groundBounce;
   boolean buildingBounce;
   /**
    * With 1, the ship levels itself when no pitch or roll key is held.
    */
   static int stabilizeMode;
   /**
    * With 1, thrust lasts only while the key is held; any other value makes each press toggle it.
    */
   static int thrustMode;
   /**
    * With 1, a ray that meets a lockable object also requests gun fire through lockRequest.
    */
   static int lockMode;
   private boolean reticleBlink;
   private boolean wasHit;
   /**
    * Latched by onKeyPressed and cleared by onKeyReleased or clearInputs; updateInputs reads them
    * once per flight update.
    */
   private int pitchInput;
   private int rollInput;
   private int gunRequest;
   private int fireRequest;
   private int thrustInput;
   /**
    * Reset before each ray in scanForTargets, so only the last ray cast decides whether the gun
    * keeps firing.
    */
   private int lockRequest;
   /**
    * Shown by update once damage nears the limit, and hidden again in resetState and when the ship
    * is destroyed.
    */
   SceneNode reticleModel;
   SceneNode engineModel;
   SceneNode glowModel;
   private SceneNode leftFlame;
   private SceneNode rightFlame;
   private SceneNode engineHeat;
   private SceneNode aimTrail;
   /**
    * Becomes the round score when the last life is lost in onSelect.
    */
   static int spiderBonus;
   static String callSign;
   /**
    * Set once when destruction starts; it blocks key presses, flame and throttle updates and
    * repeat explosions until resetState clears it.
    */
   private boolean exploded;
   static boolean lightsEnabled;
   /**
    * Static result of the latest scan, read by updateLights to choose the lock indicator.
    */
   private static boolean lockedOn;
   int retargetCounter;
   /**
    * Counts 0, 1, 2 during destruction to pace the sparks.
    */
   private int sparkTick;
   /**
    * Fixed in the static block from the initial maxThrottle of 13107: (13107 - 3932) / 12 = 764
    * per update up and / 30 = 305 per update down, so later changes to maxThrottle leave them as
    * they are.
    */
   private static final int throttleStepUp;
   private static final int throttleStepDown;
   /**
    * Per-update zoom change while thrusting or coasting, computed by launchWithFlags; zero until
    * that method runs.
    */
   private int zoomStepUp;
   private int zoomStepDown;
   /**
    * 16.16 scale vectors for the engine flames; thrustFlameA is 1.0 on every axis and the others
    * are smaller. update alternates between the A and B vectors each frame.
    */
   Vector3D thrustFlameA;
   Vector3D thrustFlameB;
   boolean flamePhase;
   Vector3D idleFlameA;
   Vector3D idleFlameB;
   /**
    * True while a pitch key is held; updateFlight switches engineHeat and aimTrail only when it
    * differs from lastEngineOn.
    */
   private boolean engineOn;
   private boolean lastEngineOn;
   /**
    * Counts calls to findTarget so the search runs on every sixth call.
    */
   int scanTick;
   private static final Vector3D aimTemp;
   private static final Vector3D crosshairVector;
   private static final Vector3D steeringVector;
   /**
    * Counts calls to scanForTargets so rays are cast on every fifth call, unless a near miss
    * forces the next scan.
    */
   int probeTick;
   private static final Vector3D bounceVector;
   private static final Vector3D tempPosition;
   private static final Vector3D offsetResult;

   /**
    * Loads the ship's nodes by id, resets their transforms and leaves the ship hidden and
    * disengaged until launch or launchWithFlags calls activate.
    */
   public PlayerShip(int bodyId, int modelId, int frameId, int hullId) {
      this.fireCooldown = 0;
      this.gunCooldown = 0;
      this.armed = false;
      this.effectHandle = GameObject.loadAppearance(303521568);
      this.scanVectors = new Vector3D[]{new Vector3D(), new Vector3D(), new Vector3D(), new Vector3D(), new Vector3D()};
      this.scanDirection = new Vector3D(Vector3D.Y_AXIS);
      this.screenX = 0;
      this.screenY = 0;
      this.outOfBounds = false;
      this.groundBounce = false;
      this.buildingBounce = false;
      this.reticleBlink = false;
      this.wasHit = false;
      this.exploded = false;
      this.retargetCounter = 0;
      this.sparkTick = 0;
      this.zoomStepUp = 0;
      this.zoomStepDown = 0;
      this.thrustFlameA = new Vector3D(65536, 65536, 65536);
      this.thrustFlameB = new Vector3D(49152, 54613, 49152);
      this.flamePhase = true;
      this.idleFlameA = new Vector3D(49152, 32768, 49152);
      this.idleFlameB = new Vector3D(32768, 21845, 32768);
      this.engineOn = false;
      this.lastEngineOn = false;
      this.scanTick = 0;
      this.probeTick = 0;
      // bodyNode carries the motion step in advance, rootNode is the hull mesh used for picking,
      // effects and the gun origin, mainNode holds the world position, and modelNode holds the
      // orientation.
      this.bodyNode = GameObject.loadNode(frameId);
      this.rootNode = GameObject.loadEffect(hullId);
      super.mainNode = GameObject.loadNode(bodyId);
      this.modelNode = GameObject.loadNode(modelId);
      this.modelNode.reset();
      this.bodyNode.reset();
      this.rootNode.reset();
      super.aimNode = this.rootNode;
      this.crashDamage = 10;
      this.triggerAt = 100;
      this.burstIndex = 0;
      // These assignments write the static array, so the offsets are replaced on every
      // construction and shared by all ships.
      burstOffsets[0] = new Vector3D(2621, 1310, -1310);
      burstOffsets[1] = new Vector3D(-2621, 1310, -1310);
      // Keeps the ship out of the scene until activate enables mainNode.
      this.setSubtreeEnabled(false);
      // Makes a pick of the hull mesh report this ship, so shots that hit it call addTicks.
      this.rootNode.setUserData(this);
      // Scan code checks this value on hit objects; it differs from the lockable types 2 and 6, 8
      // and 9 and from the crash type 1.
      this.type = 3;
      this.target = null;
      this.reticleModel = GameObject.loadNode(856067380);
      this.engineModel = GameObject.loadNode(645579702);
      this.glowModel = GameObject.loadNode(19108873);
      // Drops the glow below the ship and halves its Y scale (32768 is 0.5 in 16.16).
      this.glowModel.translate(0, -4587, 0);
      this.glowModel.setScaleXYZ(65536, 32768, 65536);
      this.reticleModel.setEnabled(false);
      // This later value is the one update divides by when it decides whether to show the reticle
      // model.
      this.triggerAt = 300;
      this.leftFlame = GameObject.loadNode(249137869);
      this.rightFlame = GameObject.loadNode(160824057);
      this.engineHeat = GameObject.loadNode(54021268);
      this.aimTrail = GameObject.loadNode(37977822);
      // Both start hidden and are switched on only when engineOn changes in updateFlight.
      this.engineHeat.setEnabled(false);
      this.aimTrail.setEnabled(false);
   }

   /**
    * Prepares the ship for a new life by clearing damage, cooldowns, inputs and the exploded flag
    * and by re-arming it. mainNode stays disabled, so a launch call is still needed before the
    * ship flies.
    */
   void resetState() {
      this.progress = 0;
      this.engaged = false;
      this.exploded = false;
      this.modelNode.setEnabled(true);
      this.stepBudget = 0;
      this.target = null;
      this.setSubtreeEnabled(false);
      this.fireCooldown = 0;
      this.gunCooldown = 0;
      super.paused = false;
      this.clearInputs();
      this.armed = true;
      App.gameScreen.messages.removeAllElements();
      this.reticleModel.setEnabled(false);
      this.retargetCounter = 0;
      this.engineHeat.setEnabled(false);
      this.aimTrail.setEnabled(false);
   }

   /**
    * Unlike launchWithFlags, this leaves groundBounce, buildingBounce and the zoom steps as they
    * were from the previous launch.
    */
   void launch(Vector3D position, int startThrottle, int topThrottle) {
      this.activate();
      this.setPosition(position);
      // Sets the orientation from a null source before flight starts.
      this.modelNode.setOrientationFrom(null);
      this.stepBudget = startThrottle;
      // The throttle starts at the floor; thrusting in update then raises it toward topThrottle.
      minThrottle = startThrottle;
      maxThrottle = topThrottle;
      this.progress = 0;
   }

   void launchWithFlags(Vector3D position, int startThrottle, int topThrottle, boolean groundBounce, boolean buildingBounce) {
      this.activate();
      this.setPosition(position);
      this.modelNode.setOrientationFrom(null);
      this.stepBudget = startThrottle;
      minThrottle = startThrottle;
      maxThrottle = topThrottle;
      this.progress = 0;
      this.groundBounce = groundBounce;
      this.buildingBounce = buildingBounce;
      // Example: with baseFov at 32768, the gap is 13107, giving steps of 1092 up and 436 down.
      // Thrust then reaches the 45875 ceiling in about 12 updates, and releasing it returns to
      // baseFov in about 30.
      this.zoomStepUp = (45875 - SceneSwitcher.chaseScene.baseFov) / 12;
      this.zoomStepDown = (45875 - SceneSwitcher.chaseScene.baseFov) / 30;
   }

   void scanForTargets() {
      // Postfix increment: calls that see probeTick at 0 to 3 skip, and the call that sees 4 scans
      // and resets it.
      if (this.engaged && this.probeTick++ >= 4) {
         this.probeTick = 0;
         Vector3D hitPoint = null;
         int hitScore = 0;
         int hitType = -1;
         int hitFace = -1;
         // Only hits nearer than this count as impacts. A hit within four times the current
         // nearest distance forces the next call to scan again.
         int nearest = 20012;

         int index;
         // Only even indices are visited, so scanVectors 0, 2 and 4 are filled. probeNodes must
         // have at most five entries or this indexes past scanVectors. loadAssets must have run
         // first.
         for(index = 0; index < probeNodes.length; index += 2) {
            // Each probe point is carried into world space by the model transform before being
            // used as a ray origin.
            this.modelNode.toSpace(this.scanVectors[index].set(probeNodes[index]), 4);
         }

         this.modelNode.toSpace(this.scanDirection.set(Vector3D.Y_AXIS), 4);
         this.scanDirection.subtract(super.mainNode);
         lockedOn = false;
         // The subtree is disabled for the casts and re-enabled after the loop. No return may be
         // placed between the two, or the ship would stay hidden.
         this.setSubtreeEnabled(false);

         for(index = 0; index < this.scanVectors.length; index += 2) {
            this.lockRequest = 0;
            // The ray is limited to 1310720, that is 20.0 in 16.16.
            RayHit hit = RayHit.intersectRay(this.scanVectors[index], this.scanDirection, 1310720);
            if (hit != null) {
               GameObject hitObject = hit.getHitUserObject();
               if (hitObject != null && !this.exploded) {
                  // Types 2 and 6 can become the target and set the lock. Type 8 sets the lock
                  // without becoming the target. Type 9 only raises a banner when close.
                  if (hitObject.type != 2 && hitObject.type != 6) {
                     if (hitObject.type == 8) {
                        if (lockMode == 1) {
                           this.lockRequest = 1;
                        }

                        lockedOn = true;
                     } else if (hitObject.type == 9 && hit.distance < this.stepBudget * 40) {
                        App.gameScreen.bannerText = StringTable.strings[98];
                     }
                  } else {
                     if (lockMode == 1) {
                        this.lockRequest = 1;
                     }

                     if (this.target == null) {
                        this.target = (Positioned)hitObject;
                     }

                     lockedOn = true;
                  }
               }

               // A hit without a user object counts as solid scenery: full damage of 1000, and the
               // throttle stops.
               if (hit.distance < nearest) {
                  nearest = hit.distance;
                  hitPoint = hit.computeHitPoint();
                  hitFace = hit.getSubmeshIndex();
                  if (hitObject != null) {
                     hitScore = hitObject.crashDamage;
                     hitType = hitObject.type;
                  } else {
                     hitScore = 1000;
                     this.stepBudget = 0;
                  }
               } else if (hit.distance < nearest * 4) {
                  this.probeTick = 4;
               }
            }
         }

         this.setSubtreeEnabled(true);
         // Only the single nearest hit among the rays reacts, through damage, an impact effect and
         // a bounce or crash.
         if (hitPoint != null) {
            // Always passes hit type 0, so the lost-life message in addTicks is never raised
            // from a scan.
            this.addTicks(hitScore, 0);
            NodeOps.applyEffect(hitPoint, 32768, 0);
            ParticleSystem.spawn((MeshNode)this.rootNode, this.effectHandle, 32768, 20, 0, false);
            // A building hit either reflects the nose off the face picked by the submesh index or,
            // without buildingBounce, stops the ship with 1000 damage.
            if (hitType == 1) {
               if (this.buildingBounce) {
                  if (hitFace == 0) {
                     bounceVector.set(Vector3D.UP);
                  } else if (hitFace == 1) {
                     bounceVector.set(Vector3D.DOWN);
                  } else if (hitFace == 2) {
                     bounceVector.set(Vector3D.LEFT);
                  } else if (hitFace == 3) {
                     bounceVector.set(Vector3D.RIGHT);
                  } else {
                     bounceVector.set(Vector3D.FORWARD);
                  }

                  this.modelNode.toSpace(tempPosition.set(Vector3D.Y_AXIS), 0);
                  // Mirrors the nose direction about the chosen face vector; rotateToward then
                  // turns the model from the old nose direction onto the reflected one.
                  bounceVector.setReflection(bounceVector, tempPosition);
                  this.modelNode.rotateToward(tempPosition, bounceVector);
                  // On difficulty 1, a bounce also adds 40 points, which addTicks doubles to 80.
                  if (Progress.difficulty == 1) {
                     this.addTicks(40, 0);
                  }
               } else {
                  this.stepBudget = 0;
                  this.addTicks(1000, 0);
                  ParticleSystem.spawn((MeshNode)this.rootNode, this.effectHandle, 32768, 20, 0, true);
               }

               App.gameScreen.shaking = true;
            } else if (hitType == 9) {
               // Ground bounces always reflect about FORWARD, whatever face was hit.
               if (this.groundBounce) {
                  this.modelNode.toSpace(tempPosition.set(Vector3D.Y_AXIS), 0);
                  bounceVector.setReflection(Vector3D.FORWARD, tempPosition);
                  this.modelNode.rotateToward(tempPosition, bounceVector);
               } else {
                  this.stepBudget = 0;
                  this.addTicks(1000, 0);
                  ParticleSystem.spawn((MeshNode)this.rootNode, this.effectHandle, 32768, 20, 0, true);
               }

               App.gameScreen.shaking = true;
            }

         }
      }
   }

   public void setMissileCount(int count) {
      this.missiles = count;
   }

   public void addMissiles(int count) {
      this.missiles += count;
   }

   /**
    * Each step is 327 in 16.16. Example: updateFlight passes -2 during destruction, taking 654 per
    * update until minThrottle is reached.
    */
   void adjustThrottle(int steps) {
      this.stepBudget += steps * 327;
      if (this.stepBudget > maxThrottle) {
         this.stepBudget = maxThrottle;
      } else if (this.stepBudget < minThrottle) {
         this.stepBudget = minThrottle;
      }

   }

   /**
    * Every per-frame method checks engaged, so nothing runs for the ship until this has been
    * called.
    */
   void activate() {
      SceneNode body = super.mainNode;
      this.engaged = true;
      body.setEnabled(true);
   }

   private void setSubtreeEnabled(boolean enabled) {
      super.mainNode.setEnabled(enabled);
   }

   private boolean fireMissile() {
      // The cooldown starts even when Seeker.spawn declines. In that case no missile is used and
      // burstIndex stays put.
      if (this.missiles > 0 && this.fireCooldown == 0) {
         ++this.fireCooldown;
         this.bodyNode.toSpace(scratchVector.set(burstOffsets[this.burstIndex]), 4);
         // Missiles leave from the current burst offset, carried into world space through
         // bodyNode, and the index then moves to the other side.
         if (Seeker.spawn(scratchVector, this)) {
            --this.missiles;
            ++this.burstIndex;
            if (this.burstIndex == burstOffsets.length) {
               this.burstIndex = 0;
            }

            return true;
         }
      }

      return false;
   }

   private void fireGun() {
      if (this.gunCooldown == 0) {
         // advance clears this after two more updates, so the gun can fire every third update while
         // held.
         ++this.gunCooldown;
         // The shot starts at gunOffset ahead of the hull, and the current throttle is passed
         // along with it.
         this.rootNode.toSpace(scratchVector.set(gunOffset), 4);
         TaskNode.fireRay(scratchVector, this.modelNode, this.stepBudget);
      }
   }

   private void adjustPitch(int angle) {
      // Saves the orientation first so a rotation that goes too far can be undone exactly.
      this.modelNode.node.getOrientation(orientationBuffer);
      this.modelNode.toSpace(scratchVector.set(Vector3D.Y_AXIS), 0);
      int previousZ = scratchVector.zCoord;
      this.modelNode.toSpace(scratchVector.set(Vector3D.X_AXIS), 0);
      this.modelNode.rotate(angle, scratchVector);
      this.modelNode.toSpace(scratchVector.set(Vector3D.Y_AXIS), 0);
      int currentZ = Math.abs(scratchVector.zCoord);
      // undo the rotation if it tilts the nose too far
      if (currentZ > 62361 && currentZ > Math.abs(previousZ)) {
         this.modelNode.setOrientation(orientationBuffer[0], orientationBuffer[1], orientationBuffer[2], orientationBuffer[3]);
      }

   }

   private void applyRoll(int angle) {
      // Rolling turns the model about its own nose axis, as it lies in world space.
      this.modelNode.toSpace(scratchVector.set(Vector3D.Y_AXIS), 0);
      this.modelNode.rotate(angle, scratchVector);
   }

   public void setPosition(Vector3D position) {
      super.mainNode.copyPosition(position);
   }

   public Vector3D getPosition() {
      return super.mainNode.getOffset();
   }

   /**
    * Must run before projectToScreen, which needs the camera and its projection.
    */
   static final void initCamera() {
      activeCamera = WorldLoader.world.getActiveCamera();
      activeCamera.getProjection(projectionTransform);
   }

   /**
    * Takes a 16.16 world point to pixel coordinates and returns the clip W scaled by 65536, or 0
    * when W is below 1.0. Example: clip x 0.5 with W 2.0 gives screenX = 88 + 22 = 110.
    */
   private final int projectToScreen(Vector3D point) {
      WorldLoader.world.getTransformTo(activeCamera, viewTransform);
      // Vector3D is 16.16 fixed point: multiplying by 1/65536 gives floats, for example 65536
      // becomes 1.0.
      clipBuffer[0] = (float)point.xCoord * 1.5258789E-5F;
      clipBuffer[1] = (float)point.yCoord * 1.5258789E-5F;
      clipBuffer[2] = (float)point.zCoord * 1.5258789E-5F;
      clipBuffer[3] = 1.0F;
      viewTransform.transform(clipBuffer);
      projectionTransform.transform(clipBuffer);
      float depth = clipBuffer[3];
      if (depth >= 1.0F) {
         float inverseDepth = 1.0F / depth;
         this.screenX = 88 + (int)(clipBuffer[0] * inverseDepth * 88.0F);
         // Screen Y grows downward, so the projected Y is subtracted from the centre row 104.
         this.screenY = 104 - (int)(clipBuffer[1] * inverseDepth * 104.0F);
         return (int)(depth * 65536.0F);
      } else {
         return 0;
      }
   }

   public void addTicks(int points, int hitType) {
      // Damage scales with difficulty: 100 points on difficulty 1 add 200 to progress.
      this.progress += points * (Progress.difficulty + 1);
      this.lastHitType = hitType;
      App.gameScreen.shaking = true;
      // The lost-life messages appear only when the hit comes from a type 2 or 6 object and the
      // ship is already at its damage limit and not yet exploded.
      if ((hitType == 2 || hitType == 6) && !this.exploded && this.isCharged()) {
         App.gameScreen.clearMessages();
         GameObject.showMessage(StringTable.strings[90]);
         GameObject.showMessage(StringTable.strings[91]);
      }

   }

   /**
    * With lights enabled exactly one of the four indicators is on, chosen by armed and lockedOn;
    * with lights disabled all four are off.
    */
   void updateLights() {
      if (lightsEnabled) {
         if (this.armed) {
            if (lockedOn) {
               App.gameScreen.armedIndicator.setEnabled(false);
               App.gameScreen.armedLockIndicator.setEnabled(true);
            } else {
               App.gameScreen.armedIndicator.setEnabled(true);
               App.gameScreen.armedLockIndicator.setEnabled(false);
            }

            App.gameScreen.unarmedIndicator.setEnabled(false);
            App.gameScreen.unarmedLockIndicator.setEnabled(false);
         } else {
            if (lockedOn) {
               App.gameScreen.unarmedIndicator.setEnabled(false);
               App.gameScreen.unarmedLockIndicator.setEnabled(true);
            } else {
               App.gameScreen.unarmedIndicator.setEnabled(true);
               App.gameScreen.unarmedLockIndicator.setEnabled(false);
            }

            App.gameScreen.armedIndicator.setEnabled(false);
            App.gameScreen.armedLockIndicator.setEnabled(false);
         }
      } else {
         App.gameScreen.armedIndicator.setEnabled(false);
         App.gameScreen.armedLockIndicator.setEnabled(false);
         App.gameScreen.unarmedIndicator.setEnabled(false);
         App.gameScreen.unarmedLockIndicator.setEnabled(false);
      }

   }

   static void resetSpiderBonus() {
      spiderBonus = 0;
   }

   void findTarget() {
      // Postfix count: the search runs on every sixth call, and target is cleared first, so it
      // ends null when nothing is visible.
      if (this.scanTick++ >= 5) {
         this.scanTick = 0;
         int nearest = Integer.MAX_VALUE;
         this.target = null;
         if (Flags.spidersEnabled) {
            for(int index = 0; index < Tower.towers.length; ++index) {
               Tower enemy = Tower.towers[index];
               if (enemy.engaged && this.isTargetVisible(enemy)) {
                  int distance = super.mainNode.distanceSquared(enemy.mainNode);
                  // Towers compare with <=, so on a tie the later tower wins. The main event
                  // target needs to be strictly nearer to replace a tower.
                  if (distance <= nearest) {
                     nearest = distance;
                     this.target = enemy;
                  }
               }
            }
         }

         Events mainTarget = GameEngine.events;
         if (mainTarget.engaged && this.isTargetVisible(mainTarget)) {
            int distance = super.mainNode.distanceSquared(mainTarget.mainNode);
            if (distance < nearest) {
               nearest = distance;
               this.target = mainTarget;
            }
         }

      }
   }

   private boolean isTargetVisible(Positioned candidate) {
      // Turns the candidate's position into a direction in model space; after normalizing, a dot
      // with the nose axis above 61603 (about 0.94) means it lies in a narrow cone ahead.
      this.modelNode.toSpace(aimTemp.set(candidate.mainNode), 5);
      return aimTemp.normalize().dot(Vector3D.Y_AXIS) > 61603;
   }

   void paintLockBox(Graphics graphics) {
      if (!this.exploded && this.target != null && Flags.markersEnabled) {
         int depth = this.projectToScreen(this.target.mainNode);
         // Draws only when the target is in front (W above 1.0) and at least 5 pixels inside the
         // edges; the bottom limit is 173.
         if (depth > 65536 && this.screenX >= 5 && this.screenX < 176 && this.screenY >= 5 && this.screenY < 173) {
            graphics.setColor(16711680);
            // Toggled on every paint, so the box appears on every other frame.
            this.reticleBlink = !this.reticleBlink;
            if (this.reticleBlink) {
               graphics.drawRect(this.screenX - 4, this.screenY - 4, 8, 8);
            }

            // The tick marks show only with missiles left and W below 983000, roughly 15.0.
            if (this.missiles > 0 && depth < 983000) {
               graphics.drawLine(this.screenX, this.screenY - 3, this.screenX, this.screenY - 7);
               graphics.drawLine(this.screenX, this.screenY + 3, this.screenX, this.screenY + 7);
               graphics.drawLine(this.screenX - 7, this.screenY, this.screenX - 3, this.screenY);
               graphics.drawLine(this.screenX + 3, this.screenY, this.screenX + 7, this.screenY);
            }
         }
      }

   }

   void paintCrosshair(Graphics graphics) {
      SceneNode camera = Renderer3D.getCamera();
      // Puts the main event target into camera space; its length gives both the proximity banner
      // and the perspective divide.
      camera.toSpace(crosshairVector.set(GameEngine.events.mainNode), 5);
      int distanceSquared = crosshairVector.lengthSquared();
      if (distanceSquared < 2359296) {
         App.gameScreen.bannerText = StringTable.strings[96];
      }

      int distance = FixedMath.sqrt(distanceSquared);
      // Focal length times the lateral component, divided by distance, then shifted right 16 to
      // leave fixed point; 88 and 104 centre the result on screen.
      int x = (int)((long)Logger.focalLength * crosshairVector.xCoord / (long)distance >> 16) + 88;
      int y = 104 - (int)((long)Logger.focalLength * crosshairVector.yCoord / (long)distance >> 16);
      graphics.setColor(16711680);
      graphics.drawLine(x, y - 2, x - 2, y + 2);
      graphics.drawLine(x - 2, y + 2, x + 2, y + 2);
      graphics.drawLine(x, y - 2, x + 2, y + 2);
   }

   public void updateInputs() {
      // Holding pitch is what counts as the engine being on for the heat and trail effects.
      if (this.pitchInput != 0) {
         this.engineOn = true;
         // Each held update pitches by 5120 and rolls by 13106, both signed by the input
         // direction.
         this.adjustPitch(this.pitchInput * 5120);
      } else {
         this.engineOn = false;
      }

      if (this.rollInput != 0) {
         this.applyRoll(this.rollInput * 2 * 6553);
      }

      // A lock from the latest scan fires the gun even when the gun key is not held.
      if (this.gunRequest != 0 || this.lockRequest != 0) {
         this.fireGun();
      }

      if (this.fireRequest != 0) {
         this.fireMissile();
      }

   }

   static final int identityKey(int keyCode) {
      return keyCode;
   }

   // Maps a key to an action code: 0 fire, 1 thrust, 2 gun, 3/4 pitch, 5/6 roll, 7 pause; -1 for none.
   private static int mapKeyToAction(int keyCode, boolean fireSuppressed) {
      int action = -1;
      int key = identityKey(keyCode);

      int gameAction;
      try {
         // MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE are replaced by the stored bindings,
         // so arrow keys behave like the configured keys. An invalid key code throws
         // IllegalArgumentException, which leaves gameAction at -1.
         gameAction = App.gameScreen.getGameAction(key);
         if (gameAction == 1) {
            key = SettingsStore.keyUp;
         }

         if (gameAction == 2) {
            key = SettingsStore.keyLeft;
         }

         if (gameAction == 5) {
            key = SettingsStore.keyRight;
         }

         if (gameAction == 6) {
            key = SettingsStore.keyDown;
         }

         if (gameAction == 8) {
            key = SettingsStore.keyAction;
         }
      } catch (IllegalArgumentException e) {
         gameAction = -1;
      }

      // Checks run in priority order: fire, thrust, gun, left, right, down, view (keyMap[7]), up.
      // With fire suppressed, the fire binding falls through to the later checks.
      if (!fireSuppressed && (key == SettingsStore.keyMap[4] || gameAction == 9)) {
         // Game action 9 (GAME_A) fires, and game action 10 (GAME_B) thrusts regardless of the
         // binding tables.
         action = 0;
      } else if (key != SettingsStore.keyMap[6] && gameAction != 10) {
         if (key == SettingsStore.keyMap[5]) {
            action = 2;
         } else if (key != SettingsStore.keyLeft && key != SettingsStore.keyMap[3]) {
            if (key != SettingsStore.keyRight && key != SettingsStore.keyMap[2]) {
               // Down pitches with +1 and up with -1 in onKeyPressed.
               if (key == SettingsStore.keyDown || key == SettingsStore.keyMap[1]) {
                  action = 3;
               } else if (key == SettingsStore.keyMap[7]) {
                  action = 7;
               } else if (key == SettingsStore.keyUp || key == SettingsStore.keyMap[0]) {
                  action = 4;
               }
            } else {
               action = 6;
            }
         } else {
            action = 5;
         }
      } else {
         action = 1;
      }

      return action;
   }

   void onKeyPressed(int keyCode, boolean fireSuppressed) {
      // Presses are ignored after the ship explodes, but releases are still handled, so held flags
      // can clear.
      if (!this.exploded) {
         if (inMenu) {
            SceneSwitcher.tick();
         }

         int action = mapKeyToAction(keyCode, fireSuppressed);
         switch(action) {
         case 0:
            this.fireRequest = 1;
            break;
         case 1:
            if (thrustMode == 1) {
               this.thrustInput = 1;
            } else {
               // With thrustMode other than 1, each press toggles thrust and release leaves it as
               // is. With thrustMode 1, thrust lasts only while the key is held.
               this.thrustInput = this.thrustInput == 1 ? 0 : 1;
            }
            break;
         case 2:
            this.gunRequest = 1;
            break;
         case 3:
            this.pitchInput = 1;
            break;
         case 4:
            this.pitchInput = -1;
            break;
         case 5:
            this.rollInput = -1;
            // Roll presses also report -1 or 1 to onThrottleStep, and releases report 0.
            this.onThrottleStep(-1);
            break;
         case 6:
            this.rollInput = 1;
            this.onThrottleStep(1);
            break;
         case 7:
            SceneSwitcher.tick();
         }

      }
   }

   /**
    * Has no body here; an override receives -1 or 1 on roll presses and 0 on release.
    */
   void onThrottleStep(int direction) {
   }

   void onKeyReleased(int keyCode, boolean fireSuppressed) {
      // Uses the same mapping as presses, so a release undoes exactly the action its press set, as
      // long as fireSuppressed has the same value.
      int action = mapKeyToAction(keyCode, fireSuppressed);
      switch(action) {
      case 0:
         this.fireRequest = 0;
         break;
      case 1:
         if (thrustMode == 1) {
            this.thrustInput = 0;
         }
         break;
      case 2:
         this.gunRequest = 0;
         break;
      case 3:
      case 4:
         this.pitchInput = 0;
         break;
      case 5:
      case 6:
         this.rollInput = 0;
         this.onThrottleStep(0);
      }

   }

   private void emitSparks() {
      // Spark effect of strength 16384 at the ship's position.
      NodeOps.applyEffect((Vector3D)super.mainNode, 16384, 0);
   }

   /**
    * Turns the nose toward the given direction by at most 13107 per call, then rolls the up axis
    * toward a level pose. The caller's vector is overwritten along the way.
    */
   private void steerToward(Vector3D direction) {
      Vector3D forward = rotationScratch.set(Vector3D.Y_AXIS);
      this.modelNode.toSpace(forward, 0);
      // A return value above 10294 takes the first branch, which banks the up axis toward the
      // flattened target direction. Otherwise the wings are levelled using the model's own Z axis
      // with its local Y removed.
      if (this.modelNode.rotateLimited(forward, direction.normalize(), 13107) > 10294) {
         Vector3D up = rotationScratch.set(Vector3D.Z_AXIS);
         this.modelNode.toSpace(direction, 1);
         direction.yCoord = 0;
         direction.normalize();
         this.modelNode.toSpace(up, 0);
         this.modelNode.toSpace(direction, 0);
         this.modelNode.rotateLimited(up, direction, 5242);
      } else {
         Vector3D up = rotationScratch.set(Vector3D.Z_AXIS);
         this.modelNode.toSpace(direction.set(Vector3D.Z_AXIS), 1);
         this.modelNode.toSpace(up, 0);
         direction.yCoord = 0;
         this.modelNode.toSpace(direction.normalize(), 0);
         this.modelNode.rotateClamped(up, direction, 0, 5242);
      }

   }

   public void updateFlight(int time) {
      if (this.engaged) {
         if (this.exploded) {
            // After the explosion both inputs are forced to 1 while the throttle is non-zero, so
            // the wreck keeps pitching and rolling as it falls.
            this.pitchInput = this.rollInput = this.stepBudget > 0 ? 1 : 0;
            this.thrustInput = 0;
         }

         if (!inMenu) {
            if (this.outOfBounds) {
               // The zero vector is transformed through mainNode, so steering aims back toward the
               // origin of the play area.
               super.mainNode.toSpace(steeringVector.setComponents(0, 0, 0), 5);
               this.steerToward(steeringVector);
            } else {
               this.updateInputs();
            }

            // While charged, the ship loses throttle, and the first pass runs the destruction
            // sequence once; returning here skips stabilization and engine effects.
            if (this.isCharged()) {
               if (this.stepBudget > 0) {
                  this.adjustThrottle(-2);
               }

               if (!this.exploded) {
                  --Progress.lives;
                  App.gameScreen.clearMessages();
                  GameObject.showMessage(StringTable.strings[90]);
                  GameObject.showMessage(StringTable.strings[97]);
                  ParticleSystem.spawn((MeshNode)this.rootNode, this.effectHandle, 65536, 50, 0, true);
                  this.exploded = true;
                  Vector3D position = this.getPosition();
                  // A stopped ship is hidden at once and a camera event with this as listener and
                  // code 3 is emitted. A moving ship emits an event with this and code 5, which
                  // onSelect turns into the same hide-and-camera step.
                  if (this.stepBudget == 0) {
                     position.zCoord += 32768;
                     position.xCoord += 32768;
                     position.yCoord += 32768;
                     this.reticleModel.setEnabled(false);
                     this.setSubtreeEnabled(false);
                     this.modelNode.setEnabled(false);
                     SceneNode camera = Renderer3D.getCamera();
                     Vector3D cameraPosition = camera.getOffset();
                     camera.getParent().toSpace(cameraPosition, 4);
                     SceneSwitcher.emitIfPriority(time, 200, null, cameraPosition, super.mainNode, rotationScratch.setComponents(0, 0, 0), -32768, 0, 13107, 655, 70, this, 3);
                  } else {
                     position.zCoord += 16384;
                     position.xCoord += 16384;
                     position.yCoord += 16384;
                     SceneSwitcher.emitIfPriority(time, 200, position, 4000, this, 5);
                  }
               }

               // sparkTick cycles 0, 1, 2, so sparks are emitted on every third update while the
               // throttle is non-zero.
               if (this.sparkTick == 0 && this.stepBudget != 0) {
                  this.emitSparks();
               }

               if (++this.sparkTick > 2) {
                  this.sparkTick = 0;
               }

               return;
            }

            if (!this.outOfBounds) {
               // The stabilizer flattens the nose's Z component toward level and the up axis's
               // local Y toward upright, both limited per update by rotateClamped.
               if (this.pitchInput == 0 && this.rollInput == 0 && stabilizeMode == 1) {
                  Vector3D forward = rotationScratch.set(Vector3D.Y_AXIS);
                  this.modelNode.toSpace(forward, 0);
                  Vector3D levelForward = tempVector.set(forward);
                  levelForward.zCoord = 0;
                  levelForward.normalize();
                  this.modelNode.rotateClamped(forward, levelForward, 5719, 2184);
                  Vector3D up = tempVector.set(Vector3D.Z_AXIS);
                  this.modelNode.toSpace(up, 0);
                  Vector3D levelUp = tempHeading.set(Vector3D.Z_AXIS);
                  this.modelNode.toSpace(levelUp, 1);
                  levelUp.yCoord = 0;
                  levelUp.normalize();
                  this.modelNode.toSpace(levelUp, 0);
                  this.modelNode.rotateClamped(up, levelUp, 5719, 13106);
               }

               if (super.mainNode.zCoord > 0 && this.stepBudget > 0) {
                  this.modelNode.toSpace(steeringVector.set(Vector3D.X_AXIS), 0);
                  // The X axis angle from vertical is measured against 102943 and divided by 32;
                  // only corrections above 381, so raw differences above 12192, are applied about
                  // world Z.
                  int correction = 102943 - FixedMath.acos(steeringVector.dot(Vector3D.Z_AXIS));
                  correction >>= 5;
                  if (Math.abs(correction) > 381) {
                     this.modelNode.rotate(correction, Vector3D.Z_AXIS);
                  }
               }
            }

            if (this.engineOn != this.lastEngineOn) {
               // Assigns and tests in one step, so the heat and trail nodes are toggled only on a
               // change.
               this.engineHeat.setEnabled(this.lastEngineOn = this.engineOn);
               this.aimTrail.setEnabled(this.lastEngineOn);
            }

         }
      }
   }

   /**
    * Must run before scanForTargets, which reads probeNodes.
    */
   static void loadAssets() {
      launchPoint = GameObject.loadNode(416607421);
      probeNodes = new SceneNode[Config.modelIds.length];

      for(int index = 0; index < Config.modelIds.length; ++index) {
         probeNodes[index] = GameObject.loadNode(Config.modelIds[index]);
      }

   }

   public void update() {
      if (this.engaged) {
         if (!this.exploded) {
            // Flips on every update, so the flame scales alternate between two shapes each frame.
            this.flamePhase = !this.flamePhase;
            if (this.thrustInput > 0) {
               // Thrust adds 764 per update up to maxThrottle and widens the zoom; coasting drops
               // 305 per update down to minThrottle and narrows it.
               if ((this.stepBudget += throttleStepUp) > maxThrottle) {
                  this.stepBudget = maxThrottle;
               }

               this.applyZoom(SceneSwitcher.chaseScene.fov + this.zoomStepUp);
               if (this.flamePhase) {
                  this.leftFlame.setScale(this.thrustFlameA);
                  this.rightFlame.setScale(this.thrustFlameA);
               } else {
                  this.leftFlame.setScale(this.thrustFlameB);
                  this.rightFlame.setScale(this.thrustFlameB);
               }
            } else {
               if ((this.stepBudget -= throttleStepDown) < minThrottle) {
                  this.stepBudget = minThrottle;
               }

               this.applyZoom(SceneSwitcher.chaseScene.fov - this.zoomStepDown);
               if (this.flamePhase) {
                  this.leftFlame.setScale(this.idleFlameA);
                  this.rightFlame.setScale(this.idleFlameA);
               } else {
                  this.leftFlame.setScale(this.idleFlameB);
                  this.rightFlame.setScale(this.idleFlameB);
               }
            }

            Forces.cancelNear(super.mainNode);
         }

         this.advance();
         // 21845 is a third of 65536; the reticle, engine and glow models follow the ship only
         // while the remaining share of triggerAt is below that and the model is visible.
         if (FixedMath.div(this.triggerAt - this.progress, this.triggerAt) < 21845 && this.modelNode.isEnabled()) {
            this.reticleModel.setEnabled(true);
            this.reticleModel.copyPosition(super.mainNode);
            this.engineModel.setOrientationFrom(this.modelNode);
            this.glowModel.rotateByAxis(34314, 0, 65536, 0);
         } else {
            this.reticleModel.setEnabled(false);
         }

      }
   }

   /**
    * Clamps the field of view into [baseFov, 45875] before applying it.
    */
   void applyZoom(int zoom) {
      if (zoom > 45875) {
         zoom = 45875;
      }

      // The lower bound is applied last, so it wins if baseFov is above 45875.
      if (zoom < SceneSwitcher.chaseScene.baseFov) {
         zoom = SceneSwitcher.chaseScene.baseFov;
      }

      SceneSwitcher.chaseScene.setFov(zoom);
   }

   private void clearInputs() {
      this.lockRequest = 0;
      this.thrustInput = 0;
      this.fireRequest = 0;
      this.gunRequest = 0;
      this.rollInput = 0;
      this.pitchInput = 0;
   }

   private void advance() {
      // Cooldowns start at 1 when used: the missile clears after 15 more updates, the gun after 2.
      if (this.fireCooldown != 0 && ++this.fireCooldown > 15) {
         this.fireCooldown = 0;
      }

      if (this.gunCooldown != 0 && ++this.gunCooldown > 2) {
         this.gunCooldown = 0;
      }

      // The step is the throttle along the body's local Y axis, carried into world space. It
      // replaces the position only while above Z = 0; otherwise the ship stays put and sparks are
      // emitted.
      this.position.setComponents(0, this.stepBudget, 0);
      this.bodyNode.toSpace(this.position, 4);
      this.outOfBounds = false;
      if (this.position.zCoord > 0) {
         super.mainNode.copyPosition(this.position);
         // leaving the allowed height or radius hands control to the return steering
         if (super.mainNode.zCoord >= 1310720 || FixedMath.square(super.mainNode.xCoord) + FixedMath.square(super.mainNode.yCoord) > 40960000) {
            App.gameScreen.bannerText = StringTable.strings[99];
            this.clearInputs();
            this.outOfBounds = true;
         }
      } else {
         this.emitSparks();
      }

   }

   public void onSelect(int event) {
      // Event 5 follows the moving-ship explosion: the ship is hidden and a camera event with this
      // and code 3 is emitted.
      if (event == 5) {
         ParticleSystem.spawn((MeshNode)this.rootNode, this.effectHandle, 65536, 50, 0, true);
         this.reticleModel.setEnabled(false);
         this.setSubtreeEnabled(false);
         this.modelNode.setEnabled(false);
         SceneNode camera = Renderer3D.getCamera();
         Vector3D cameraPosition = camera.getOffset();
         camera.getParent().toSpace(cameraPosition, 4);
         SceneSwitcher.emitIfPriority((int)System.currentTimeMillis(), 200, null, cameraPosition, super.mainNode, rotationScratch.setComponents(0, 0, 0), -1966, 0, 13107, 655, 4000, this, 3);
      }

      if (event == 3) {
         // With lives left, a stage and lives summary screen is shown. Otherwise the ship, stage
         // phase and spawner are reset, the level's spider bonus goes into the total and the
         // game over screen is shown.
         if (Progress.lives > 0) {
            Forces.stopAll();
            // Stage number is shown one-based, followed by the remaining lives.
            MenuLabels.shipLostText = "" + StringTable.strings[100] + " " + (Progress.level + 1) + StringTable.strings[101] + " " + Progress.lives + "\n ";
            MenuScreen.showDialog(205);
         } else {
            this.resetState();
            SceneSwitcher.state = 0;
            SceneSwitcher.shotScene.resetAnimation();
            SceneSwitcher.shotScene.cancel();
            Forces.stopAll();
            GameEngine.events.reset();
            // The round score is replaced by the spider bonus before being added to the total.
            Progress.roundScore = PlayerShip.spiderBonus;
            Progress.totalScore += Progress.roundScore;
            MenuLabels.gameOverText = MenuLabels.levelNames[Progress.level] + StringTable.strings[102] + Progress.totalScore;
            MenuScreen.showDialog(208);
         }
      }

   }

   static {
      rotationScratch = new Vector3D();
      tempVector = new Vector3D();
      tempHeading = new Vector3D();
      minThrottle = 0;
      maxThrottle = 13107;
      burstOffsets = new Vector3D[2];
      gunOffset = new Vector3D(0, 3932, 0);
      scratchVector = new Vector3D();
      orientationBuffer = new float[4];
      projectionTransform = new Transform();
      viewTransform = new Transform();
      clipBuffer = new float[4];
      stabilizeMode = 0;
      thrustMode = 1;
      lockMode = 1;
      callSign = StringTable.strings[89];
      lightsEnabled = false;
      lockedOn = false;
      // Computed once here from the initial maxThrottle; see the fields for the resulting 764 and
      // 305.
      throttleStepUp = (maxThrottle - 3932) / 12;
      throttleStepDown = (maxThrottle - 3932) / 30;
      aimTemp = new Vector3D();
      crosshairVector = new Vector3D();
      steeringVector = new Vector3D();
      bounceVector = new Vector3D();
      tempPosition = new Vector3D();
      offsetResult = new Vector3D();
   }

   /**
    * Returns the shared static offsetResult, so callers must use it before the next call. Its
    * length along the nose is stepBudget scaled by the 16.16 factor.
    */
   Vector3D thrustOffset(int scale) {
      this.modelNode.toSpace(offsetResult.setComponents(0, FixedMath.mul(this.stepBudget, scale), 0), 4);
      return offsetResult;
   }
}

/**
 * Steers a SceneNode along a flat x,z waypoint array by turning a little each update and moving
 * forward. index is always even.
 */
public class PathWalker {
	// Reference to the scene node being animated
	SceneNode node;
	
	// Waypoint data: pairs of (x, z) coordinates defining the walking path
	private int[] path;
	
	// Current position (x, z), read each update
	private float posX, posZ;
	
	// Speed and timing
	public float speed = 30.0f;
	private float remaining;
	private float targetSpeed;
	
	// Pathfinding state
	int index;  // Current waypoint index into path (x, z pairs)
	private int stage; // Current stage index (0-6)
	private int stageEnd; // Waypoint index to stop at for current stage
	private final int kind; // Walker kind; kind 10 is never recorded
	private int stillTicks; // Consecutive ticks with minimal rotation
	boolean finished;
	
	// Waypoint progression
	private static int lastIndex = 0; // Last reached waypoint index to detect progress
	/**
	 * lastIndex and nextIndex are static, so all walkers share checkpoint progress. atCheckpoint,
	 * reachedWaypoint and markStart all move lastIndex.
	 */
	static int nextIndex = 0; // Next target waypoint in checkpoints array
	/**
	 * Entries are waypoint numbers counted in pairs and are compared with index/2. Slot blocks
	 * start at offsets 0, 8, 20 and 33, matching the nextIndex chosen per slot; slot 3 has 17
	 * entries and ends the table at 50.
	 */
	static int[] checkpoints = {
		3,  14, 17, 20, 23, 35, 38, 41,  // Level slot 0
		3,  6,  9,  12, 23, 27, 30, 33, 34, 38, 50, 54,  // Level slot 1
		3,  7,  11, 16, 20, 32, 36, 41, 45, 50, 54, 66, 70,  // Level slot 2
		3,  12, 16, 20, 24, 28, 34, 41, 44, 49, 52, 59, 63, 68, 72, 76, 80  // Level slot 3
	};
	
	// Pause state
	boolean paused = false;
	
	// Playback position in savedPath
	int saveCount;
	
	
	// Angle calculation state
	private float distSq; // Squared distance to current waypoint
	private float step; // Movement step this frame (distance)
	private float nextDistSq; // Squared distance from the point behind the node to the waypoint
	private float turnStep;
	private float prevDistSq;
	private boolean overshoot;
	private int phase; // 0 = sample distance, 1 = compare, 2 = reset
	private boolean turnDir; // true=right turn, false=left turn
	
	/**
	 * Initialize a walker for the given scene node, path, and kind.
	 * 
	 * @param node The model to animate
	 * @param path Waypoint coordinates (x, z pairs)
	 * @param kind Walker kind, recorded on arrival; kind 10 runs faster and is never recorded
	 */
	public PathWalker(SceneNode node, int[] path, int kind) {
		speed = 30.0f;
		
		this.node = node;
		this.path = path;
		this.kind = kind;
		this.stage = 0;
		
		// Initialize nextIndex based on the current level slot
		switch (GameBase.trackIndex) {
			// A trackIndex outside 0..3 leaves nextIndex as it was.
			case 0: nextIndex = 0; break;
			case 1: nextIndex = 8; break;
			case 2: nextIndex = 20; break;
			case 3: nextIndex = 33; break;
		}
	}
	
	/**
	 * Resets the walker to the start of its path.
	 * 
	 * @param stage Stage number used by the staged route
	 * @param stageEnd Waypoint index at which that stage ends
	 */
	public void reset(int stage, int stageEnd) {
		this.stage = stage;
		this.stageEnd = stageEnd;
		
		
		// Reset movement state
		speed = 30.0f;
		remaining = 10.0f;
		targetSpeed = 50.0f;
		// Index 2 targets the second waypoint, because the node is placed on the first (path[0],
		// path[1]) below.
		index = 2;
				
		lastIndex = 0;
		finished = false;
		
		// Reset transform
		node.identity();
		if (GameBase.trackIndex != 1) {
			node.rotate(180, 0, 1, 0); // Face opposite direction for most levels
		}
		
		// Place at path start
		node.setPosition(path[0], 0, path[1]);
		switch (GameBase.trackIndex) {
			case 0: nextIndex = 0; break;
			case 1: nextIndex = 8; break;
			case 2: nextIndex = 20; break;
			case 3: nextIndex = 33; break;
		}
	}
	
	/**
	 * Main update: steps along the path, or slows to a stop once finished.
	 */
	public void update() {
		// Cache current position for delta calculations
		posX = node.getX();
		posZ = node.getZ();
		
		int animTime = 0;
		
		
		if (!finished) {
			// Four records fill finishOrder and raceTimes. Wrapping here lets later arrivals overwrite
			// from slot 0 and keeps the writes below in range.
			if (GameBase.finishedCount>=0x4) GameBase.finishedCount = 0;
			
			if (!GameBase.betMode) {
				stepBasic();
			} else {
				// saveWaypoints runs after stepLoose, so a record made on this update already
				// counts in its finishedCount check.
				stepLoose();
				saveWaypoints();
			}
			
			// Kind 10 is set back to its own speed each update
			if (kind == 10) {
				// Restored before the deceleration below, so kind 10 runs just under 33 on every
				// update.
				speed = 33.0f;
			}
			
			// Apply constant deceleration during movement
			if (speed > 27.0f) {
				// Other kinds start at 30 and lose frameTime*0.003 per update, e.g. 0.15 at
				// frameTime 50, until speed is no longer above 27.
				speed -= (GameBase.frameTime * 0.003f);
			}
			
			// Animation timing depends on the paused flag
			animTime = paused ? 4600 : 3800;
			
			node.loop(3001, animTime);
			// Computed after stepBasic and stepLoose, so they subtract the previous update's step
			// from remaining. frameTime 40 at speed 30 gives 1.2.
			step = GameBase.frameTime / 1000.0f * speed;
			node.moveForward(step);
		} 
		else {
			// End-of-path deceleration
			if (speed > 0.0f) {
				// This decrement is fixed per update, independent of frameTime: from 30, a kind
				// other than 10 stops after 15 updates.
				if (kind != 10) {
					speed -= 2.0f;
				}
				else {
					speed -= (0.5f);
				}
				step = GameBase.frameTime / 1000.0f * speed;
				node.moveForward(step);
			}
			node.loop(3001, 3800);
		}
	}
	
	/**
	 * Basic path following with direct waypoint tracking.
	 */
	public void stepBasic() {
		
		// Calculate direction to current target
		distSq = (path[index] - posX) * (path[index] - posX) + (path[index+1] - posZ) * (path[index+1] - posZ);
		// fx, fz lie the current distance away from the node along matrix elements 2 and 10.
		// Turning continues until that point is within about 0.71 of the waypoint (nextDistSq
		// 0.5).
		float fx = posX - node.getElement(2) * (float) Math.sqrt(distSq);
		float fz = posZ - node.getElement(10) * (float) Math.sqrt(distSq);
		nextDistSq = (path[index] - fx) * (path[index] - fx) + (path[index+1] - fz) * (path[index+1] - fz);
		
		// Pick the turn step and direction
		if (phase == 0) {
			// Three-update cycle: phase 0 samples, phase 1 flips turnDir if the distance grew
			// after one turn, and phase 2 idles. The turn amount is a third of the distance, e.g.
			// 9 gives 3.
			turnStep = (float) Math.sqrt(nextDistSq);
			turnStep /= 3.0f;
			// This equals nextDistSq here; phase 1 compares it with the value after one turn.
			prevDistSq = (path[index] - fx) * (path[index] - fx) + (path[index+1] - fz) * (path[index+1] - fz);
			phase |= 1;
		} 
		else if (phase == 1) {
			if (prevDistSq < nextDistSq) {
				turnDir = !turnDir; // Reverse turn direction if the distance grew
			}
			phase <<= 1;
		} 
		else {
			phase = 0;
		}
		
		// Update travel progress
		remaining -= step;
		// remaining is the distance budget for the segment. Once 0.5 past it, the waypoint counts
		// as reached even outside the 5-unit radius (distSq 25).
		overshoot = remaining < -0.50f;
		
		// Check if we've reached the waypoint
		if (distSq <= 25.0f || overshoot) {
			stillTicks = 0;
			index += 2; // Next waypoint pair
			
			// Handle end of path
			if (index >= (path.length - 1)) {
				// index has passed the last pair; with path.length 10, the walker finishes at
				// index 10. Resetting index to 0 keeps the path reads below in bounds.
				finished = true;
				index = 0;
			} 
			else if (index >= (path.length - 3)) {
				// Approaching end of path, record any kind except 10
				if (GameBase.finishedCount < 0x4 && this.kind != 10) {
					// Reached only when index is the last pair (path.length - 2), so each walker
					// records once, when it heads for its last waypoint.
					GameBase.finishOrder[GameBase.finishedCount] = this.kind;
					GameBase.raceTimes[GameBase.finishedCount] = GameBase.raceSeconds;
					GameBase.finishedCount++;
				}
			}
			
			// Reset for next segment
			overshoot = false;
			phase = 0;
			
			// Prepare the next segment
			distSq = (float) Math.sqrt((path[index] - posX) * (path[index] - posX) + (path[index+1] - posZ) * (path[index+1] - posZ));
			remaining = (float) Math.sqrt((path[index] - fx) * (path[index] - fx) + (path[index+1] - fz) * (path[index+1] - fz));
			// Dividing by 0.2 and then by 5 leaves the distance unchanged: 40 becomes 200, then
			// 40.
			remaining /= 0.20f;
			remaining /= 5.0f;
			targetSpeed = (distSq < 40.0f) ? 50.0f : 60.0f;
			turnStep = 1.0f;
		}
		
		// Apply rotation toward next waypoint
		if (nextDistSq > 0.50f) {
			if (!turnDir && stillTicks < 3) {
				node.rotate(turnStep, 0, 1, 0);
			} 
			else if (turnDir && stillTicks < 3) {
				node.rotate(turnStep, 0, -1, 0);
			}
		} 
		else {
			// After three ticks within range, turning stops until the next waypoint resets
			// stillTicks.
			stillTicks++;
		}
	}
	
	/**
	 * Looser path following with wider tolerances; finishes as soon as
	 * the end of the path is near.
	 */
	public void stepLoose() {
		
		// Calculate direction to current target
		distSq = (path[index] - posX) * (path[index] - posX) + (path[index+1] - posZ) * (path[index+1] - posZ);
		float fx = posX - node.getElement(2) * (float) Math.sqrt(distSq);
		float fz = posZ - node.getElement(10) * (float) Math.sqrt(distSq);
		nextDistSq = (path[index] - fx) * (path[index] - fx) + (path[index+1] - fz) * (path[index+1] - fz);
		
		// Pick the turn step and direction
		if (phase == 0) {
			turnStep = (float) Math.sqrt(nextDistSq);
			turnStep /= 3.0f;
			prevDistSq = (path[index] - fx) * (path[index] - fx) + (path[index+1] - fz) * (path[index+1] - fz);
			phase |= 1;
		} 
		else if (phase == 1) {
			if (prevDistSq < nextDistSq) {
				turnDir = !turnDir; // Reverse turn direction if the distance grew
			}
			phase <<= 1;
		} 
		else {
			phase = 0;
		}
		
		// Update travel progress
		remaining -= step;
		// Looser than stepBasic: a waypoint counts as reached within about 3.9 units (distSq 15)
		// or 8 units past the budget.
		overshoot = remaining < -8.0f;
		
		// Check if we've reached the waypoint
		if (distSq <= 15.0f || overshoot) {
			stillTicks = 0;
			index += 2; // Next waypoint pair
			
			// Near the end of the path: record and finish
			if (index >= (path.length - 3)) {
				if (GameBase.finishedCount < 0x4) {
					// Record any kind except 10
					if (this.kind != 10) {
						GameBase.finishOrder[GameBase.finishedCount] = this.kind;
						GameBase.raceTimes[GameBase.finishedCount] = GameBase.raceSeconds;
						GameBase.finishedCount++;
					}
				}
				// Finishes when the last pair becomes the target, one waypoint earlier than
				// stepBasic. index stays at path.length - 2, so the reads below stay in bounds.
				finished = true;
			}
			
			// Reset for next segment
			overshoot = false;
			phase = 0;
			
			// Prepare the next segment
			distSq = (float) Math.sqrt((path[index] - posX) * (path[index] - posX) + (path[index+1] - posZ) * (path[index+1] - posZ));
			remaining = (float) Math.sqrt((path[index] - fx) * (path[index] - fx) + (path[index+1] - fz) * (path[index+1] - fz));
			remaining /= 0.20f;
			remaining /= 5.0f;
			targetSpeed = (distSq < 40.0f) ? 50.0f : 60.0f;
			turnStep = 1.0f;
		}
		
		// Apply rotation toward next waypoint
		if (nextDistSq > 0.50f) {
			if (!turnDir && stillTicks < 3) {
				node.rotate(turnStep, 0, 1, 0);
			} 
			else if (turnDir && stillTicks < 3) {
				node.rotate(turnStep, 0, -1, 0);
			}
		} 
		else {
			stillTicks++;
		}
	}
	
	/**
	 * Setup for a multi-stage path with stage indices.
	 * Repositions the model based on current stage.
	 */
	public void setupStage() {
		remaining = 30.0f;
		targetSpeed = 30.0f;
		node.identity();
		
		// Position and orientation for each stage
		switch (stage) {
			case 0:
				node.rotate(30, 0, 1, 0);
				node.setPosition(120, 0, 680);
				index = 0;
				stageEnd = 27 + 1;
				break;
			case 1:
				node.setPosition(374, 0, 340);
				node.rotate(180, 0, 1, 0);
				index = 27 + 1;
				stageEnd = 45 + 1;
				break;
			case 2:
				node.rotate(182, 0, 1, 0);
				node.setPosition(73, 0, -240);
				index = 45 + 1;
				stageEnd = 59 + 1;
				break;
			case 3:
				node.setPosition(-26, 0, -430);
				node.rotate(180, 0, 1, 0);
				index = 59 + 1;
				stageEnd = 73 + 1;
				break;
			case 4:
				node.setPosition(375, 0, -200);
				index = 73 + 1;
				stageEnd = 91 + 1;
				break;
			case 5:
				node.setPosition(324, 0, -210);
				index = 91 + 1;
				stageEnd = 105 + 1;
				break;
			case 6:
				node.rotate(180, 0, 1, 0);
				node.setPosition(324, 0, 200);
				index = 105 + 1;
				stageEnd = 119 + 1;
				break;
		}
	}
	
	/**
	 * Steps along the staged route, moving on to the next stage at each stage end.
	 */
	public void tick() {
		// Cache current position
		posX = node.getX();
		posZ = node.getZ();
		
		// Calculate movement distance for this frame
		step = GameBase.frameTime / 1000.0f * speed;
		followPath();
		node.moveForward(step);
	}
	
	/**
	 * Waypoint tracking for the staged route.
	 */
	public void followPath() {
		// Unlike stepBasic, distSq here is already a plain distance, so the arrival test below
		// uses 25 units, not 5.
		distSq = (float) Math.sqrt((path[index] - posX) * (path[index] - posX) + (path[index+1] - posZ) * (path[index+1] - posZ));
		float fx = posX - node.getElement(2) * distSq;
		float fz = posZ - node.getElement(10) * distSq;
		nextDistSq = (path[index] - fx) * (path[index] - fx) + (path[index+1] - fz) * (path[index+1] - fz);
		
		// Pick the turn step and direction
		if (phase == 0) {
			// The turn amount here is a quarter of the distance.
			turnStep = (float) Math.sqrt(nextDistSq);
			turnStep /= 4f;
			prevDistSq = (path[index] - fx) * (path[index] - fx) + (path[index+1] - fz) * (path[index+1] - fz);
			phase |= 1;
		} 
		else if (phase == 1) {
			if (prevDistSq < nextDistSq) {
				turnDir = !turnDir;
			}
			phase <<= 1;
		} 
		else {
			phase = 0;
		}
		
		// Update travel progress
		remaining -= step;
		overshoot = remaining < -0.5f;
		
		// Check if we've reached the waypoint
		if (distSq < 25.0f || overshoot) {
			stillTicks = 0;
			index += 2;
			
			// Reaching stageEnd jumps index to the next stage's start. After stage 6, index 120
			// wraps to stage 0 and index 0.
			if (index >= stageEnd) {
				// Advance to next stage, wrapping after the last one
				if (stage < 6) {
					stage++;
				} else {
					stage = 0;
				}
				setupStage();
				remaining = 50.0f;
			}
			
			// Reset for next segment
			overshoot = false;
			phase = 0;
			
			// Prepare the next segment
			distSq = (float) Math.sqrt((path[index] - posX) * (path[index] - posX) + (path[index+1] - posZ) * (path[index+1] - posZ));
			remaining = (float) Math.sqrt((path[index] - fx) * (path[index] - fx) + (path[index+1] - fz) * (path[index+1] - fz));
			remaining /= 0.20f;
			remaining /= 5.0f;
			targetSpeed = (distSq < 40.0f) ? 50.0f : 60.0f;
			turnStep = 1.0f;
		}
		
		// Apply rotation toward next waypoint
		if (nextDistSq > 0.5f) {
			if (!turnDir && stillTicks < 3) {
				node.rotate(turnStep, 0, 1, 0);
			} 
			else if (turnDir && stillTicks < 3) {
				node.rotate(turnStep, 0, -1, 0);
			}
		} 
		else {
			stillTicks++;
		}
	}
	
	/**
	 * Check if currently at a stage transition checkpoint.
	 * 
	 * @return true at stage transition waypoints
	 */
	public boolean atCheckpoint() {
		// The lastIndex test reports each listed index only once; all listed values are even
		// because index always is.
		if (lastIndex != index && 
			(index == 6 || index == 10 || index == 16 || index == 28 || index == 34 || 
			 index == 40 || index == 46 || index == 54 || index == 60 || index == 64 || 
			 index == 70 || index == 74 || index == 80 || index == 84 || index == 86 || 
			 index == 92 || index == 98 || index == 102 || index == 106 || index == 112 || index == 118)) {
			lastIndex = index;
			return true;
		}
		return false;
	}
	
	/**
	 * Check if just reached the next waypoint listed in checkpoints.
	 * 
	 * @return true once per listed waypoint when it is reached
	 */
	public boolean reachedWaypoint() {
		if (index != lastIndex && nextIndex < checkpoints.length) {
			int target = checkpoints[nextIndex];
			// checkpoints counts pairs while index counts ints, so checkpoint 3 matches index 6.
			// nextIndex advances only on a match, so checkpoints must be reached in order.
			if (index == (target * 2)) {
				lastIndex = index;
				nextIndex++;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Change the active path being traversed.
	 * 
	 * @param newPath New waypoint array
	 */
	public void setPath(int[] newPath) {
		// index is kept, so the new path is entered at the same pair position.
		this.path = newPath;
		finished = false;
		
		// Reset checkpoint index based on level
		switch (GameBase.trackIndex) {
			case 0: nextIndex = 0; break;
			case 1: nextIndex = 8; break;
			case 2: nextIndex = 20; break;
			case 3: nextIndex = 33; break;
		}
	}
	
	float[] savedPath;
	
	/**
	 * Applies the next recorded position and heading to the node.
	 */
	void playSaved() {
		// Needs at least one saveWaypoints record, or savedPath is null. After the last record the
		// node keeps the final pose.
		if (saveCount < savedPath.length) {
			node.setMatrix(
				savedPath[saveCount + 0],
				savedPath[saveCount + 1],
				savedPath[saveCount + 2],
				savedPath[saveCount + 3]
			);
			saveCount += 4;
		}
	}
	
	/**
	 * Records the current position and heading near the end of the path.
	 */
	void saveWaypoints() {
		try {
			// Records only while heading to the last two pairs and while finishedCount is at most 1. Each
			// call grows the array by 4 floats: x, z, element 2 and element 10.
			if (index >= (path.length - 5) && GameBase.finishedCount <= 1) {
				if (savedPath == null) {
					savedPath = new float[4];
					savedPath[0] = posX;
					savedPath[1] = posZ;
					savedPath[2] = node.getElement(2);
					savedPath[3] = node.getElement(10);
				} else {
					int oldLen = savedPath.length;
					float[] tmpBuffer = new float[oldLen + 4];
					System.arraycopy(savedPath, 0, tmpBuffer, 0, oldLen);
					tmpBuffer[oldLen + 0] = posX;
					tmpBuffer[oldLen + 1] = posZ;
					tmpBuffer[oldLen + 2] = node.getElement(2);
					tmpBuffer[oldLen + 3] = node.getElement(10);
					savedPath = tmpBuffer;
				}
			}
		} catch (Exception ex) {
			// Recording errors are ignored
		}
	}
	
	/**
	 * Marks the current waypoint as already reported.
	 * 
	 * @param unused ignored
	 */
	void markStart(int unused) {
		// Makes atCheckpoint and reachedWaypoint skip the current index until it changes.
		lastIndex = index;
	}
	}

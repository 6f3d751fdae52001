/**
 * Steering helpers nudge scene nodes back toward a track by turning them and stepping them
 * sideways or backward. One family uses the limits stored by setTrackLimits: a strip between
 * leftLimit and rightLimit with arcs around (centerX, upperLimit) and (centerX, lowerLimit). It
 * must be called first, or every limit is 0. The other family uses fixed outline coordinates: arcs
 * around (225, ±550) and (-330, -405), an edge at x 398 and two slanted lines. The player methods
 * move bodies[0] and give partner the same rotations, and several methods overwrite the shared
 * turn-divisor fields and scratch dist and buffer.
 */
class ArmController {
	
	/**
	 * The limits stay 0 until setTrackLimits assigns them. dist, dist1, dist2 and buffer are scratch
	 * values that every call overwrites, so they hold only the latest call's result.
	 */
	private float centerX = 0.0f, upperLimit = 0.0f, lowerLimit = 0.0f, leftLimit = 0.0f, rightLimit = 0.0f, radius = 0.0f,
		  		dist, dist1, dist2;
	
	/**
	 * Only index 0 is ever read, by keepPlayerInBounds and keepPlayerInOutline, so the array needs
	 * at least one element before either runs.
	 */
	private SceneNode[] bodies;
	
	/**
	 * leftTurnDivisor and rightTurnDivisor are overwritten by whichever branch of keepPlayerInBounds, keepPlayerInOutline or
	 * keepPairInBounds runs. They keep their last values when no branch matches, and all pairs share
	 * them.
	 */
	float leftTurnDivisor = 350.0f;
	float rightTurnDivisor = 200.0f;
	
	/**
	 * buffer is how far the point still is from the outer edge of the allowed band. Small or
	 * negative values mean near or past that edge, and large values mean near or past the inner
	 * one.
	 */
	private float buffer;
	
	/**
	 * partner only ever receives rotate calls, copying each turn of bodies[0] in the player
	 * methods. It is never moved.
	 */
	private SceneNode partner;
	
	/**
	 * Nothing is checked here. A null partnerNode or an empty runners array shows up only as an
	 * exception when a player method runs.
	 */
	ArmController(SceneNode[] runners, SceneNode partnerNode) {
		// bodies is the caller's array itself, not a copy, so later writes into runners are seen by this
		// controller.
		bodies = runners;
		partner = partnerNode;
	}// end constructor
	
	// steers a bot away from the edges of the field, depending on where it stands
	public boolean keepInOutline(SceneNode runner) {
		// The regions are tested in order and the first match wins. Each arc branch turns about
		// (0, 1, 0) and strafes when the runner is too near its center. It turns about (0, -1, 0)
		// and moves backward when the runner is too far out.
		float x1 = runner.getX();
		float z1 = runner.getZ();
		if(x1 > 193 && z1 < -550) {
			// dist is measured from (225, -550). For example, (300, -600) gives sqrt(75² + 50²) ≈
			// 90.1, which is at most 127, so the runner turns and strafes and true is returned.
			dist = (float)Math.sqrt((x1-225)*(x1-225) + (z1+550)*(z1+550));
			if(dist <= 127) {
				runner.rotate(1, 0, 1, 0);
				runner.strafe(0.1f);
				if(dist <= 129) {
					runner.rotate(3, 0, 1, 0);
					runner.strafe(2f);
				}
				return true;
			}
			// With dist between 127 and 169 neither test fires, and control falls past the whole
			// if chain to the final return false.
			if(dist >= 169) {
				runner.rotate(1, 0, -1, 0);
				runner.moveBackward(0.1f);
				if(dist >= 167) {
					runner.rotate(3, 0, -1, 0);
					runner.moveBackward(2f);
				}
				return true;
			}
		}
		else if(z1 > 550 && x1 > 120) {
			// This arc is centered at (225, 550), with its band from 125 to 173. This branch
			// returns false itself when dist lies inside that band.
			dist = (float)Math.sqrt((x1-225)*(x1-225) + (z1-550)*(z1-550));
			if(dist <= 125) {
				runner.rotate(1, 0, 1, 0);
				runner.strafe(0.1f);
				if(dist <= 127) {
					runner.rotate(3, 0, 1, 0);
					runner.strafe(2f);
				}
				return true;
			}
			if(dist >= 173) {
				runner.rotate(1, 0, -1, 0);
				runner.moveBackward(0.1f);
				if(dist >= 171) {
					runner.rotate(3, 0, -1, 0);
					runner.moveBackward(2f);
				}
				return true;
			}
			return false;
		}
		else if(x1 < 120 && z1 > 637) {
			// The center and thresholds match the previous branch. This branch is reached only for
			// x1 below 120 with z1 above 637, which that test excluded.
			dist = (float)Math.sqrt((x1-225)*(x1-225) + (z1-550)*(z1-550));
			if(dist <= 125) {
				runner.rotate(1, 0, 1, 0);
				runner.strafe(0.1f);
				if(dist <= 127) {
					runner.rotate(3, 0, 1, 0);
					runner.strafe(2f);
				}
				return true;
			}
			if(dist >= 173) {
				runner.rotate(1, 0, -1, 0);
				runner.moveBackward(0.1f);
				if(dist >= 171) {
					runner.rotate(3, 0, -1, 0);
					runner.moveBackward(2f);
				}
				return true;
			}
			return false;
		}
		else if(x1 > 225) {
			// 398 is the outer edge here and 352 the inner one. For example, x1 = 400 backs off by
			// 0.2, x1 = 300 turns and strafes by 2, and x1 = 360 returns false without moving.
			if(x1 >= 398) {
				runner.rotate(1, 0, -1, 0);
				runner.moveBackward(0.2f);
				return true;
			}
			else if(x1 < 352) {
				runner.rotate(1, 0, 1, 0);
				runner.strafe(2f);
				return true;
			}
			return false;
		} // end x1 > 225
		else if((x1 < -433 || x1 < -358) && z1 < -340 && z1 > -523) {
			// dist is from (-330, -405). Between 120 and 173 nothing moves and the method ends
			// with false.
			dist = (float)Math.sqrt((x1+330)*(x1+330) + (z1+405)*(z1+405));
			if(dist <= 120) {
				runner.rotate(1, 0, 1, 0);
				runner.strafe(0.1f);
				// radius comes from setTrackLimits and is 0 until it is set.
				if(dist <= radius + 2) {
					runner.rotate(3, 0, 1, 0);
					runner.strafe(2f);
				}
				return true;
			}
			if(dist >= 173) {
				runner.rotate(1, 0, -1, 0);
				runner.moveBackward(0.1f);
				if(dist >= radius + 46) {
					runner.rotate(3, 0, -1, 0);
					runner.moveBackward(2f);
				}
				return true;
			}
		}
		else if(x1 < 117 && x1 > -475 && z1 > -340 && z1 < 637) {
			// distance from the diagonal line is measured for the bot runner
			float zTerm = -550*(z1-612);
			float xTerm = -952*(x1-117);
			
			// lineDist is |952(x-117) - 550(z-612)|, the distance from the line through (117, 612)
			// with direction (550, 952), scaled by about 1099.5. So 3000 is about 2.7 units, 2500
			// about 2.3 and 50500 about 45.9.
			float lineDist = (zTerm>xTerm)?(zTerm-xTerm):(xTerm-zTerm);
			// Below 3000 the runner is close to the line, so it turns about (0, 1, 0) and strafes,
			// with a larger turn of 5 and a strafe of 2 below 2500. Above 50500 it turns the other
			// way and strafes by a negative amount.
			if(lineDist < 3000) {
				runner.rotate(1, 0, 1, 0);
				runner.strafe(0.1f);
				if(lineDist < 2500) {
					runner.rotate(5, 0, 1, 0);
					runner.strafe(2f);
				}
				return true;
			}
			else if(lineDist > 50500) {
				runner.rotate(1, 0, -1, 0);
				runner.strafe(-0.1f);
				if(lineDist > 51000) {
					runner.rotate(5, 0, -1, 0);
					runner.strafe(-2f);
				}
				return true;
			}
			return false;
		}
		else if(z1 < -523) {
			// Example: (-358, -600) gives zTerm = 551·(-77) = -42427 and xTerm = 0, so lineDist =
			// 42427. That is above 28500, so both negative turns and the strafe of -2 run.
			float zTerm = 551*(z1+523);
			float xTerm = -147*(x1+358);
			// lineDist is |551(z+523) + 147(x+358)|, the distance from a line through (-358, -523),
			// scaled by about 570.3. So 3000 is about 5.3 units and 28000 about 49.1.
			float lineDist = (zTerm>xTerm)?(zTerm-xTerm):(xTerm-zTerm);
			if(lineDist < 3000) {
				runner.rotate(1, 0, 1, 0);
				runner.strafe(0.1f);
				if(lineDist < 2500) {
					runner.rotate(5, 0, 1, 0);
					runner.strafe(2f);
				}
				return true;
			}
			else if(lineDist > 28000) {
				runner.rotate(1, 0, -1, 0);
				runner.strafe(-0.1f);
				if(lineDist > 28500) {
					runner.rotate(5, 0, -1, 0);
					runner.strafe(-2f);
				}
				return true;
			}
		}
		return false;
	}// end keepInOutline
	
	// keeps a bot near the limits set by setTrackLimits; returns true while it is within 48 units of them
    public boolean keepInBounds(SceneNode runner) {
        // The band that returns true lies just outside the track from setTrackLimits. It is a ring
        // from radius to radius + 48 around either arc center, or a strip 48 wide beyond leftLimit
        // or rightLimit.
        float x2 = runner.getX();
        float z2 = runner.getZ();
        
        if(z2 < upperLimit) {
        	// With team 2 limits, (225, -700) gives dist 150, which lies between 125 and 173, so
        	// nothing moves and true is returned. (225, -560) gives dist 10, at most 125, so the
        	// runner strafes and false is returned.
        	dist = (float)Math.sqrt((x2-centerX)*(x2-centerX) + (z2-upperLimit)*(z2-upperLimit));
        	if(dist <= radius) {
        		runner.rotate(1, 0, 1, 0);
        		runner.strafe(1f);
        	} 
        	else if(dist >= radius + 48) {
        		runner.rotate(1, 0, -1, 0);
        		runner.moveBackward(0.1f);
        	}
        	// The open interval excludes both correcting cases, so an arc branch that moved the
        	// runner returns false. A dist of exactly radius strafes inward and also returns
        	// false.
        	if(dist > radius + 0 && dist < radius + 48) {
        		return true;
        	}
        }
        else if(z2 > lowerLimit) {
        	dist = (float)Math.sqrt((x2-centerX)*(x2-centerX) + (z2-lowerLimit)*(z2-lowerLimit));
        	if(dist <= radius) {
        		runner.rotate(1, 0, 1, 0);
        		runner.strafe(1f);
        	} 
        	else if(dist >= radius + 48) {
        		runner.rotate(1, 0, -1, 0);
        		runner.moveBackward(0.1f);
        	}
        	if(dist > radius + 0 && dist < radius + 48) {
        		return true;
        	}
        	
        }
        else if(x2 < leftLimit) {
        	// Past leftLimit, a runner 48 or more beyond it backs off and one within 2 of it
        	// strafes. Unlike the arc branches, this strafing case still returns true, because x2
        	// is then above leftLimit - 48.
        	if(x2 <= leftLimit - 48) {
        		runner.rotate(1, 0, -1, 0);
        		runner.moveBackward(0.1f);
        	}
        	else if(x2 >= leftLimit - 2) {
        		runner.rotate(1, 0, 1, 0);
        		runner.strafe(1f);
        	}
        	if(x2 > leftLimit - 48) {
        		return true;
        	}
        }
        else if(x2 > rightLimit) {
        	// This mirrors the left side past rightLimit, with steps of 0.2 backward and a strafe
        	// of 2. The strafing case here also returns true.
        	if(x2 >= rightLimit + 48) {
        		runner.rotate(1, 0, -1, 0);
        		runner.moveBackward(0.2f);
        	}
        	else if(x2 < rightLimit + 2) {
        		runner.rotate(1, 0, 1, 0);
        		runner.strafe(2f);
        	}
        	if(x2 < rightLimit + 48) {
        		return true;
        	}
        }
        // False comes both for points inside the rectangle between all four limits and for points
        // that an arc branch corrected or a side branch backed off.
        return false;
    }// end keepInBounds
    
    // returns true if 2 bots are too close to each other and changes their movement if they are
    
    public boolean resolveCollision(SceneNode first, SceneNode second) {
    	// Both bots are compared at points shifted by twice matrix elements 2 and 10, the same
    	// offset that keepPlayerInBounds and keepPairInBounds use.
    	float x1 = first.getX() - 2*(first.getElement(2));
    	float x2 = second.getX() - 2*(second.getElement(2));
    	float z1 = first.getZ() - 2*(first.getElement(10));
    	float z2 = second.getZ() - 2*(second.getElement(10));
    	dist = (float)Math.sqrt((x1 - x2)*(x1 - x2) + (z1 - z2)*(z1 - z2));
    	// Only shifted points less than 2 apart count as colliding. A distance of exactly 2
    	// returns false and moves neither bot.
    	if(dist < 2f) {
    		dist1 = (float)Math.sqrt((x1 )*(x1 ) + (z1 )*(z1 ));
    		// Example: shifted points (10, 0) and (11, 0) are 1 apart, with dist1 = 10 and dist2 =
    		// 11. So first moves backward 0.4 and second strafes 0.4.
    		dist2 = (float)Math.sqrt((x2 )*(x2 ) + (z2 )*(z2 ));
    		// The bot whose shifted point is farther from the origin strafes while the other backs
    		// off. On a tie, first backs off and second strafes.
    		if(dist1 > dist2) {
    			first.strafe(0.4f);
    			second.moveBackward(0.4f);
    		}
    		else {
    			first.moveBackward(0.4f);
    			second.strafe(0.4f);
    		}
    		return true;
    	}
    	else {
    		return false;
    	}

    }
	
    // keeps the first bot (offset by its facing) inside the formation's limits, turning the partner along with it
    public boolean keepPlayerInBounds() {
    	// Only bodies[0] moves, while partner gets every rotate so the pair keep turning together.
    	// Each branch first resets both divisors and then picks its steps by comparing buffer with
    	// fixed thresholds.
    	float x1 = bodies[0].getX() - 2*(bodies[0].getElement(2));
    	float z1 = bodies[0].getZ() - 2*(bodies[0].getElement(10));
    	
    	if(z1 < upperLimit) {
    		leftTurnDivisor = 900f;
    		rightTurnDivisor = 70f;
    		dist = (float)Math.sqrt((x1 - centerX)*(x1 - centerX) + (z1 - upperLimit)*(z1 - upperLimit));
    		// With team 2 limits and dist 160, buffer = 125 + 48 - 160 = 13. The pair turns once
    		// and bodies[0] backs 0.2, yet the method reaches return false, because inside this
    		// case only a buffer below 3 returns true.
    		buffer = radius + 48 - dist;
    		if(buffer < 20) {
    			bodies[0].rotate(1f, 0f, -1f, 0f);
    			partner.rotate(1f, 0f, -1f, 0f);
    			bodies[0].moveBackward(0.2f);
    			if(buffer < 3) {
    				bodies[0].rotate(1f, 0f, -1f, 0f);
    				partner.rotate(1f, 0f, -1f, 0f);
    				bodies[0].moveBackward(0.1f);
    				if(buffer < 2) {
    					bodies[0].rotate(4f, 0f, -1f, 0f);
    					partner.rotate(4f, 0f, -1f, 0f);
    					bodies[0].moveBackward(2f);
    				}
    				return true;
    			}
    		}
    		else if(buffer > 46) {
        		// A buffer above 46 means dist is below radius + 2, too near the arc center, so
        		// here rightTurnDivisor is raised to 900 and the pair turns about (0, 1, 0).
        		rightTurnDivisor = 900f;
    			bodies[0].rotate(1f, 0f, 1f, 0f);
    			partner.rotate(1f, 0f, 1f, 0f);
    			bodies[0].strafe(0.1f);
    			if(buffer > 47) {
    				bodies[0].rotate(4f, 0f, 1f, 0f);
    				partner.rotate(4f, 0f, 1f, 0f);
    				bodies[0].strafe(2f);
    			}
    			return true;
    		}
    		// Reached for a buffer from 20 to 46 with no movement, and for 3 to 20 after the first
    		// backward step.
    		return false;

    	}
    	else if(z1 > lowerLimit) {
    		leftTurnDivisor = 900f;
    		rightTurnDivisor = 70f;
    		dist = (float)Math.sqrt((x1 - centerX)*(x1 - centerX) + (z1 - lowerLimit)*(z1 - lowerLimit));
    		buffer = radius + 48 - dist;
    		if(buffer < 20) {
    			bodies[0].rotate(1f, 0f, -1f, 0f);
    			partner.rotate(1f, 0f, -1f, 0f);
    			bodies[0].moveBackward(0.2f);
    			if(buffer < 3) {
    				bodies[0].rotate(1f, 0f, -1f, 0f);
    				partner.rotate(1f, 0f, -1f, 0f);
    				bodies[0].moveBackward(0.1f);
    				if(buffer < 2) {
    					bodies[0].rotate(4f, 0f, -1f, 0f);
    					partner.rotate(4f, 0f, -1f, 0f);
    					bodies[0].moveBackward(2f);
    				}
    				return true;
    			}
    		}
    		else if(buffer > 46) {
        		rightTurnDivisor = 900f;
    			bodies[0].rotate(1f, 0f, 1f, 0f);
    			bodies[0].strafe(0.1f);
    			partner.rotate(1f, 0f, 1f, 0f);
    			if(buffer > 47) {
    				bodies[0].rotate(4f, 0f, 1f, 0f);
    				partner.rotate(4f, 0f, 1f, 0f);
    				bodies[0].strafe(2f);
    			}
    			return true;
    		}
    		return false;
    	}
    	else if(x1 < leftLimit) {
    		leftTurnDivisor = 800f;
    		rightTurnDivisor = 400f;
			// Example with team 2 limits: x1 = 60 gives buffer 60 - 52 = 8, so a 0.3 turn and a
			// 0.1 backward step run and false is returned. x1 = 98 gives 46, above 45, so the pair
			// turns the other way, bodies[0] strafes 0.2 and true is returned.
			buffer = x1 - (leftLimit - 48);
    		if(buffer < 20) {
    			bodies[0].rotate(0.3f, 0f, -1f, 0f);
    			partner.rotate(0.3f, 0f, -1f, 0f);
    			bodies[0].moveBackward(0.1f);
    			if(buffer < 2) {
    				bodies[0].rotate(1f, 0f, -1f, 0f);
    				partner.rotate(1f, 0f, -1f, 0f);
    				bodies[0].moveBackward(0.1f);
    				if(buffer < 1) {
    					bodies[0].rotate(3f, 0f, -1f, 0f);
    					partner.rotate(3f, 0f, -1f, 0f);
    					bodies[0].moveBackward(2f);
    				}
    				return true;
    			}
    		}
    		else if(buffer > 45) {
        		rightTurnDivisor = 900f;
    			bodies[0].rotate(1f, 0f, 1f, 0f);
    			partner.rotate(1f, 0f, 1f, 0f);
    			bodies[0].strafe(0.2f);
    			if(buffer > 46) {
    				bodies[0].rotate(3f, 0f, 1f, 0f);
    				partner.rotate(3f, 0f, 1f, 0f);
    				bodies[0].strafe(2f);
    			}
    			return true;
    		}
    		return false;
    	}
    	else if(x1 > rightLimit) {
        	leftTurnDivisor = 800f;
        	rightTurnDivisor = 400f;
    		// This mirrors the left side. With rightLimit 350, x1 = 390 gives buffer 8 and x1 =
    		// 352 gives 46.
    		buffer = (rightLimit + 48) - x1;
    		if(buffer < 20) {
    			bodies[0].rotate(0.3f, 0f, -1f, 0f);
    			partner.rotate(0.3f, 0f, -1f, 0f);
    			bodies[0].moveBackward(0.1f);
    			if(buffer < 2) {
    				bodies[0].rotate(1f, 0f, -1f, 0f);
    				partner.rotate(1f, 0f, -1f, 0f);
    				bodies[0].moveBackward(0.1f);
    				if(buffer < 1) {
    					bodies[0].rotate(3f, 0f, -1f, 0f);
    					partner.rotate(3f, 0f, -1f, 0f);
    					bodies[0].moveBackward(2f);
    				}
    				return true;
    			}
    		}
    		else if(buffer > 45) {
        		rightTurnDivisor = 900f;
    			bodies[0].rotate(1f, 0f, 1f, 0f);
    			partner.rotate(1f, 0f, 1f, 0f);
    			bodies[0].strafe(0.2f);
    			if(buffer > 46) {
    				bodies[0].rotate(3f, 0f, 1f, 0f);
    				partner.rotate(3f, 0f, 1f, 0f);
    				bodies[0].strafe(2f);
    			}
    			return true;
    		}
    		return false;
    	}
    	else return false;
    }
    
    // keeps the first bot away from the edges of the field, turning the partner along with it
    public boolean keepPlayerInOutline() {
    	// The regions and centers are the same as in keepInOutline, but here buffer = 175 - dist,
    	// and the pair is steered instead of one runner. The outer reaction starts earlier: a
    	// buffer below 22 means dist is above 153, where keepInOutline waits until 169 or 173.
    	float x1 = bodies[0].getX();
    	float z1 = bodies[0].getZ();
    	if(x1 > 193 && z1 < -550) {
    		leftTurnDivisor = 800f;
    		rightTurnDivisor = 70f;
    		dist = (float)Math.sqrt((x1-225)*(x1-225) + (z1+550)*(z1+550));
    		// Example: dist 160 gives buffer 15, below 22, so the pair turns about (0, -1, 0) and
    		// bodies[0] backs 0.2. In the arc branches every buffer below 22 returns true, unlike
    		// in keepPlayerInBounds.
    		buffer = 175-dist;
    		if(buffer > 48) {
    			bodies[0].rotate(1, 0, 1, 0);
    			bodies[0].strafe(0.1f);
    			partner.rotate(1f,0f,1f,0f);
    			if(buffer > 47) {
					bodies[0].rotate(3, 0, 1, 0);
					bodies[0].strafe(0.4f);
					partner.rotate(3,0,1,0);
				}
    			return true;
    		}
    		else if(buffer < 22) {
    			bodies[0].rotate(1f, 0f, -1f, 0f);
    			partner.rotate(1f,0f,-1f,0f);
    			bodies[0].moveBackward(0.2f);
    			if(buffer < 4) {
    				bodies[0].rotate(1, 0, -1, 0);
    				bodies[0].moveBackward(0.1f);
    				partner.rotate(1f, 0f, -1f, 0f);
    				if(buffer < 3) {
    					bodies[0].rotate(3, 0, -1, 0);
    					bodies[0].moveBackward(2f);
    					partner.rotate(3f, 0f, -1f, 0f);
    				}
    			}
    			return true;
    		}
    		else return false;
    	} // end x1 > 193 && z1 < -550
		else if(z1 > 550 && x1 > 120) {
	    	leftTurnDivisor = 800f;
	    	rightTurnDivisor = 70f;
			dist = (float)Math.sqrt((x1-225)*(x1-225) + (z1-550)*(z1-550));
			buffer = 175-dist;
			if(buffer > 48) {
    			bodies[0].rotate(1, 0, 1, 0);
    			bodies[0].strafe(0.1f);
    			partner.rotate(1f,0f,1f,0f);
    			if(buffer > 47) {
					bodies[0].rotate(3, 0, 1, 0);
					bodies[0].strafe(2f);
					partner.rotate(3,0,1,0);
				}
    			return true;
    		}
			else if(buffer < 22) {
    			bodies[0].rotate(1, 0, -1, 0);
    			partner.rotate(1f, 0f, -1f, 0f);
    			bodies[0].moveBackward(0.2f);
    			if(buffer < 4) {
    				bodies[0].rotate(1, 0, -1, 0);
    				bodies[0].moveBackward(0.1f);
    				partner.rotate(1f, 0f, -1f, 0f);
    				if(buffer < 3) {
    					bodies[0].rotate(3, 0, -1, 0);
    					bodies[0].moveBackward(2f);
    					partner.rotate(3f, 0f, -1f, 0f);
    				}
    			}
    			return true;
    		}
    		else return false;
		} // end z1 > 550 && x1 > 120
		else if(x1 < 120 && z1 > 637) {
			leftTurnDivisor = 800f;
			rightTurnDivisor = 70f;
			dist = (float)Math.sqrt((x1-225)*(x1-225) + (z1-550)*(z1-550));
			buffer = 175-dist;
			if(buffer > 48) {
    			bodies[0].rotate(1, 0, 1, 0);
    			bodies[0].strafe(0.1f);
    			partner.rotate(1f,0f,1f,0f);
    			if(buffer > 47) {
					bodies[0].rotate(3, 0, 1, 0);
					bodies[0].strafe(2f);
					partner.rotate(3,0,1,0);
				}
    			return true;
    		}
			else if(buffer < 22) {
    			bodies[0].rotate(1, 0, -1, 0);
    			partner.rotate(1f, 0f, -1f, 0f);
    			bodies[0].moveBackward(0.2f);
    			if(buffer < 4) {
    				bodies[0].rotate(1, 0, -1, 0);
    				bodies[0].moveBackward(0.1f);
    				partner.rotate(1f, 0f, -1f, 0f);
    				if(buffer < 3) {
    					bodies[0].rotate(3, 0, -1, 0);
    					bodies[0].moveBackward(2f);
    					partner.rotate(3f, 0f, -1f, 0f);
    				}
    			}
    			return true;
    		}
    		else return false;
		} // end x1 < 120 && z1 > 637
		else if(x1 > 225) {
			leftTurnDivisor = 800f;
			rightTurnDivisor = 400f;
    		// buffer = 398 - x1, the same 398 edge that keepInOutline uses. For example, x1 = 390
    		// gives buffer 8.
    		buffer = 398 - x1;
    		// A buffer from 2 up to 22 turns the pair by 0.3 and backs bodies[0] by 0.1, but falls
    		// through to false. Below 2 the method returns true.
    		if(buffer < 22) {
    			bodies[0].rotate(0.3f, 0f, -1f, 0f);
    			bodies[0].moveBackward(0.1f);
    			partner.rotate(0.3f, 0f, -1f, 0f);
    			if(buffer < 2f) {
    				bodies[0].rotate(1f, 0f, -1f, 0f);
    				bodies[0].moveBackward(0.2f);
    				partner.rotate(1f, 0f, -1f, 0f);
    				if(buffer < 1f) {
    					bodies[0].rotate(5f, 0f, -1f, 0f);
    					bodies[0].moveBackward(2f);
    					partner.rotate(5f, 0f, -1f, 0f);
    				}
    				return true;
    			}
    		}
    		else if(buffer > 46) {
    			// A buffer above 46 means x1 is below 352, the same inner edge that keepInOutline
    			// uses for this region.
    			bodies[0].rotate(1f, 0f, 1f, 0f);
    			bodies[0].strafe(0.2f);
    			partner.rotate(1f, 0f, 1f, 0f);
    			if(buffer > 45) {
    				bodies[0].rotate(5f, 0f, 1f, 0f);
    				bodies[0].strafe(2f);
    				partner.rotate(5f, 0f, 1f, 0f);
    			}
    			return true;
    		}
    		return false;
		} // end if x1 > 225
		else if((x1 < -433 || x1 < -358) && z1 < -340 && z1 > -523) {
				leftTurnDivisor = 800f;
				rightTurnDivisor = 70f;
				dist = (float)Math.sqrt((x1+330)*(x1+330) + (z1+405)*(z1+405));
				// The center is (-330, -405). Since buffer is 175 - dist, a correction starts when
				// dist is below 127 or above 153.
				buffer = 175-dist;
				if(buffer > 48) {
	    			bodies[0].rotate(1, 0, 1, 0);
	    			bodies[0].strafe(0.1f);
	    			partner.rotate(1f,0f,1f,0f);
	    			if(buffer > 47) {
						bodies[0].rotate(3, 0, 1, 0);
						bodies[0].strafe(2f);
						partner.rotate(3,0,1,0);
					}
	    			return true;
	    		}
				else if(buffer < 22) {
					bodies[0].rotate(1, 0, -1, 0);
					partner.rotate(1f, 0f, -1f, 0f);
					bodies[0].moveBackward(0.2f);
					if(buffer < 4) {
	    				bodies[0].rotate(1, 0, -1, 0);
	    				bodies[0].moveBackward(0.1f);
	    				partner.rotate(1f, 0f, -1f, 0f);
	    				if(buffer < 3) {
	    					bodies[0].rotate(3, 0, -1, 0);
	    					bodies[0].moveBackward(2f);
	    					partner.rotate(3f, 0f, -1f, 0f);
	    				}
	    			}
	    			return true;
	    		}
	    		else return false;
		} // end x1 < -358 && z1 from -523 to -340
			else if(x1 < 117 && x1 > -475 && z1 > -340 && z1 < 637) {
			leftTurnDivisor = 800f;
			rightTurnDivisor = 400f;
		float zTerm = -550*(z1-612);
		float xTerm = -952*(x1-117);
		// This is the same line test as in keepInOutline, here for the first bot's own position.
		// 36000 is about 32.7 units from the line and 50500 about 45.9.
		float lineDist = (zTerm>xTerm)?(zTerm-xTerm):(xTerm-zTerm);
		// Within 3000 of the line, rightTurnDivisor is raised to 900 before steering. Between 3000 and
		// 36000 nothing moves and false is returned. From 36000 the pair starts turning away, but
		// true is returned only above 50500.
		if(lineDist < 3000) {
			rightTurnDivisor = 900f;
			// Below 2500 both the turn of 1 and the turn of 5 run, with strafes of 0.1 and 2. From
			// 2500 up to 3000 the else runs only the turn of 1 and the 0.1 strafe.
			if(lineDist < 2500) {
				bodies[0].rotate(1, 0, 1, 0);
				bodies[0].strafe(0.1f);
				partner.rotate(1f,0f,1f,0f);
				if(lineDist < 2500) {
					bodies[0].rotate(5, 0, 1, 0);
					bodies[0].strafe(2f);
					partner.rotate(5,0,1,0);
				}
				return true;
			}
			else {
				bodies[0].rotate(1, 0, 1, 0);
				bodies[0].strafe(0.1f);
				partner.rotate(1f,0f,1f,0f);
				return true;
			}
		}
		else if(lineDist > 36000) {
			bodies[0].rotate(0.3f, 0, -1, 0);
			bodies[0].strafe(-0.1f);
			partner.rotate(0.3f,0f,-1f,0f);
			if(lineDist > 50500) {
				bodies[0].rotate(1, 0, -1, 0);
				bodies[0].strafe(-0.1f);
				partner.rotate(1f,0f,-1f,0f);
				if(lineDist > 51000) {
					bodies[0].rotate(5, 0, -1, 0);
					bodies[0].strafe(-2f);
					partner.rotate(5,0,-1,0);
				}
				return true;
			}
		}
		return false;
			}// end middle
			else if(z1 < -523) {
				leftTurnDivisor = 800f;
				rightTurnDivisor = 400f;
			float zTerm = 551*(z1+523);
			float xTerm = -147*(x1+358);
			// This is the same scaled distance as in keepInOutline's z1 < -523 branch. 18000 is about
			// 31.6 units and 28000 about 49.1.
			float lineDist = (zTerm>xTerm)?(zTerm-xTerm):(xTerm-zTerm);
			if(lineDist < 3000) {
				rightTurnDivisor = 900f;
				if(lineDist < 2500) {
					bodies[0].rotate(1, 0, 1, 0);
					bodies[0].strafe(0.1f);
					partner.rotate(1f,0f,1f,0f);
					if(lineDist < 2500) {
						bodies[0].rotate(5, 0, 1, 0);
						bodies[0].strafe(2f);
						partner.rotate(5,0,1,0);
					}
					return true;
				}
				else {
					bodies[0].rotate(1, 0, 1, 0);
					bodies[0].strafe(0.1f);
					partner.rotate(1f,0f,1f,0f);
					return true;
				}
			}
			else if(lineDist > 18000) {
				// From 18000 to 28000 only the 0.3 turn and the -0.1 strafe run, and the method
				// then returns false. Above 28000 it returns true.
				bodies[0].rotate(0.3f, 0, -1, 0);
				bodies[0].strafe(-0.1f);
				partner.rotate(0.3f,0f,-1f,0f);
				if(lineDist > 28000) {
					bodies[0].rotate(1, 0, -1, 0);
					bodies[0].strafe(-0.1f);
					partner.rotate(1f,0f,-1f,0f);
					if(lineDist > 28500) {
						bodies[0].rotate(5, 0, -1, 0);
						bodies[0].strafe(-2f);
						partner.rotate(5,0,-1,0);
					}
					return true;
				}
			}
			return false;
		} 
    	else return false;
    } // end keepPlayerInOutline
    
    // same as keepPlayerInBounds, for the given bot and partner
    public boolean keepPairInBounds(SceneNode runner, SceneNode partnerNode) {
    	// The thresholds and steps match keepPlayerInBounds, applied to runner, with partnerNode
    	// getting each rotate and never moving. Example with team 2 limits: a shifted point at
    	// (225, -700) gives dist 150 and buffer 23, which is between 20 and 46, so nothing moves
    	// and false is returned.
    	float x1 = runner.getX() - 2*(runner.getElement(2));
    	float z1 = runner.getZ() - 2*(runner.getElement(10));
    	
    	// leftTurnDivisor and rightTurnDivisor are shared, so calling this for one pair changes the caps seen by
    	// every other caller.
    	if(z1 < upperLimit) {
    		leftTurnDivisor = 900f;
    		rightTurnDivisor = 70f;
    		dist = (float)Math.sqrt((x1 - centerX)*(x1 - centerX) + (z1 - upperLimit)*(z1 - upperLimit));
    		buffer = radius + 48 - dist;
    		if(buffer < 20) {
    			runner.rotate(1f, 0f, -1f, 0f);
    			partnerNode.rotate(1f, 0f, -1f, 0f);
    			runner.moveBackward(0.2f);
    			if(buffer < 3) {
    				runner.rotate(1f, 0f, -1f, 0f);
    				partnerNode.rotate(1f, 0f, -1f, 0f);
    				runner.moveBackward(0.1f);
    				if(buffer < 2) {
    					runner.rotate(4f, 0f, -1f, 0f);
    					partnerNode.rotate(4f, 0f, -1f, 0f);
    					runner.moveBackward(2f);
    				}
    				return true;
    			}
    		}
    		else if(buffer > 46) {
        		rightTurnDivisor = 900f;
    			runner.rotate(1f, 0f, 1f, 0f);
    			partnerNode.rotate(1f, 0f, 1f, 0f);
    			runner.strafe(0.1f);
    			if(buffer > 47) {
    				runner.rotate(4f, 0f, 1f, 0f);
    				partnerNode.rotate(4f, 0f, 1f, 0f);
    				runner.strafe(2f);
    			}
    			return true;
    		}
    		return false;

    	}
    	else if(z1 > lowerLimit) {
    		leftTurnDivisor = 900f;
    		rightTurnDivisor = 70f;
    		dist = (float)Math.sqrt((x1 - centerX)*(x1 - centerX) + (z1 - lowerLimit)*(z1 - lowerLimit));
    		buffer = radius + 48 - dist;
    		if(buffer < 20) {
    			runner.rotate(1f, 0f, -1f, 0f);
    			partnerNode.rotate(1f, 0f, -1f, 0f);
    			runner.moveBackward(0.2f);
    			if(buffer < 3) {
    				runner.rotate(1f, 0f, -1f, 0f);
    				partnerNode.rotate(1f, 0f, -1f, 0f);
    				runner.moveBackward(0.1f);
    				if(buffer < 2) {
    					runner.rotate(4f, 0f, -1f, 0f);
    					partnerNode.rotate(4f, 0f, -1f, 0f);
    					runner.moveBackward(2f);
    				}
    				return true;
    			}
    		}
    		else if(buffer > 46) {
        		rightTurnDivisor = 900f;
    			runner.rotate(1f, 0f, 1f, 0f);
    			runner.strafe(0.1f);
    			partnerNode.rotate(1f, 0f, 1f, 0f);
    			if(buffer > 47) {
    				runner.rotate(4f, 0f, 1f, 0f);
    				partnerNode.rotate(4f, 0f, 1f, 0f);
    				runner.strafe(2f);
    			}
    			return true;
    		}
    		return false;
    	}
    	else if(x1 < leftLimit) {
    		leftTurnDivisor = 800f;
    		rightTurnDivisor = 400f;
			buffer = x1 - (leftLimit - 48);
    		if(buffer < 20) {
    			runner.rotate(0.3f, 0f, -1f, 0f);
    			partnerNode.rotate(0.3f, 0f, -1f, 0f);
    			runner.moveBackward(0.1f);
    			if(buffer < 2) {
    				runner.rotate(1f, 0f, -1f, 0f);
    				partnerNode.rotate(1f, 0f, -1f, 0f);
    				runner.moveBackward(0.1f);
    				if(buffer < 1) {
    					runner.rotate(3f, 0f, -1f, 0f);
    					partnerNode.rotate(3f, 0f, -1f, 0f);
    					runner.moveBackward(2f);
    				}
    				return true;
    			}
    		}
    		else if(buffer > 45) {
        		rightTurnDivisor = 900f;
    			runner.rotate(1f, 0f, 1f, 0f);
    			partnerNode.rotate(1f, 0f, 1f, 0f);
    			runner.strafe(0.2f);
    			if(buffer > 46) {
    				runner.rotate(3f, 0f, 1f, 0f);
    				partnerNode.rotate(3f, 0f, 1f, 0f);
    				runner.strafe(2f);
    			}
    			return true;
    		}
    		return false;
    	}
    	else if(x1 > rightLimit) {
        	leftTurnDivisor = 800f;
        	rightTurnDivisor = 400f;
    		buffer = (rightLimit + 48) - x1;
    		if(buffer < 20) {
    			runner.rotate(0.3f, 0f, -1f, 0f);
    			partnerNode.rotate(0.3f, 0f, -1f, 0f);
    			runner.moveBackward(0.1f);
    			if(buffer < 2) {
    				runner.rotate(1f, 0f, -1f, 0f);
    				partnerNode.rotate(1f, 0f, -1f, 0f);
    				runner.moveBackward(0.1f);
    				if(buffer < 1) {
    					runner.rotate(3f, 0f, -1f, 0f);
    					partnerNode.rotate(3f, 0f, -1f, 0f);
    					runner.moveBackward(2f);
    				}
    				return true;
    			}
    		}
    		else if(buffer > 45) {
        		rightTurnDivisor = 900f;
    			runner.rotate(1f, 0f, 1f, 0f);
    			partnerNode.rotate(1f, 0f, 1f, 0f);
    			runner.strafe(0.2f);
    			if(buffer > 46) {
    				runner.rotate(3f, 0f, 1f, 0f);
    				partnerNode.rotate(3f, 0f, 1f, 0f);
    				runner.strafe(2f);
    			}
    			return true;
    		}
    		return false;
    	}
    	else return false;
    }// end keepPairInBounds(SceneNode, SceneNode)
    
    
    // sets the limits used by keepInBounds, keepPlayerInBounds and keepPairInBounds
    void setTrackLimits(int team) {
    	// Cases 0 to 2 set all six values, each with radius equal to half of rightLimit -
    	// leftLimit (300 / 2 = 150, 250 / 2 = 125). So each arc spans exactly from leftLimit to
    	// rightLimit.
    	switch(team) {
    	case 0 :
    		centerX = 150.0f;
    		upperLimit = -75.0f;
    		lowerLimit = 375.0f;
    		leftLimit = 0.0f;
    		rightLimit = 300.0f;
    		radius = 150.0f;
    		break;
    	case 1 :
    		centerX = 150.0f;
    		upperLimit = -375.0f;
    		lowerLimit = 375.0f;
    		leftLimit = 0.0f;
    		rightLimit = 300.0f;
    		radius = 150.0f;
    		break;
    	case 2 :
    		centerX = 225.0f;
    		upperLimit = -550.0f;
    		lowerLimit = 550.0f;
    		leftLimit = 100.0f;
    		rightLimit = 350.0f;
    		radius = 125.0f;
    		break;
    	case 3:
    		// Case 3 changes only radius, so the other limits keep what the last earlier case
    		// left, or 0 if none ran. After case 2, radius 120 makes the arcs span 105 to 345,
    		// short of the limits 100 and 350.
    		radius = 120f;
    		break;
    	// Any other team value leaves every limit unchanged.
    	default:
    	}
    }
    
}// end ArmController

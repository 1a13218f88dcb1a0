/*
 * Moves, collides and draws the player's ball on the tile map, keeping all state in static fields.
 * Each frame, move() saves the old position, applies the velocity and then adjusts velocity from
 * held keys or friction. bounceOffTiles() then reads the tile under the ball's centre for hazards
 * and modifiers, and its corners for walls. A wall hit rolls the ball back to the saved position
 * and reflects the velocity. draw() first runs updateCamera(), then works out the direction from
 * the velocity signs; the next frame's collision test reads that direction, so it always lags one
 * frame behind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Ball {
	/**
	 * Every field is static, so each new Ball overwrites the state shared by all instances.
	 */
	public static MFMain game;
	/**
	 * Spawn point in whole pixels; draw() returns the ball here after the death animation.
	 */
	public static int startX;
	public static int startY;
	// Positions and velocities are 16.16 fixed point.
	public static int posX;
	public static int posY;
	public static int prevX;
	public static int prevY;
	/**
	 * Ball position relative to the camera, in pixels; valid only after draw() has run
	 * updateCamera().
	 */
	public static int screenX;
	public static int screenY;
	public static int cameraX;
	public static int cameraY;
	public static int velX;
	public static int velY;
	public static int friction;
	public static int accel;
	public static int maxSpeed;
	public static int minSpeed;
	/**
	 * Animation frame; move() keeps it in 0..7, but while dead draw() counts it past 7 to end the
	 * animation.
	 */
	public static int spinFrame;
	public static int spinAccum;
	/**
	 * Set by draw() from the velocity signs: 0 is up, then clockwise to 7 for up-left, and -1
	 * after reset() until the first draw.
	 */
	public static int direction;
	/**
	 * Sprite strip 0..3; opposite directions share a strip, such as 0 for both up and down.
	 */
	public static int facing;
	public static Image imageEast;
	public static Image imageNorth;
	public static Image imageNorthWest;
	public static Image imageNorthEast;
	public static Image imageDead;
	public static GameCanvas keys;
	public static TileMap tileMap;
	public static boolean alive;

	public Ball(TileMap m, MFMain g, GameCanvas cK) {
		game = g;
		keys = cK;
		tileMap = m;
		imageEast = GameUtil.loadImage("ballee.png");
		imageNorth = GameUtil.loadImage("ballnn.png");
		imageNorthWest = GameUtil.loadImage("ballnw.png");
		imageNorthEast = GameUtil.loadImage("ballne.png");
		imageDead = GameUtil.loadImage("balldead.png");
	}

	/**
	 * Puts the ball at the spawn point at rest, with the default tuning: acceleration about 0.275,
	 * friction 0.225 and a speed cap of ±4.0 pixels per step.
	 */
	public void reset(int x, int y) {
		startX = x;
		startY = y;
		posX = startX << 16;
		posY = startY << 16;
		alive = true;
		direction = -1;
		spinFrame = 0;
		spinAccum = 0;
		velX = 0;
		velY = 0;
		accel = 18022;
		friction = 14745;
		maxSpeed = 262144;
		minSpeed = -262144;
		facing = 0;
	}

	/**
	 * The tuning is reset on each call, so a modifier tile only has effect while the ball's centre
	 * is on it.
	 */
	public void bounceOffTiles() {
		boolean didBounce = false;
		boolean didHorizontal = false;
		accel = 18022;
		friction = 14745;
		maxSpeed = 262144;
		minSpeed = -262144;
		// Centre tile: adding 8 moves to the middle of the 16-pixel ball, and >>4 gives the tile
		// index, so pixel 100 maps to (100+8)>>4 = tile 6.
		int px = posX >> 16;
		int py = posY >> 16;
		px += 8;
		py += 8;
		px >>= 4;
		py >>= 4;
		byte centerTile = TileMap.tiles[py * TileMap.mapWidth + px];
		if (!alive)
			return;
		// Tile 1 kills the ball, counts down a life and plays a tune; draw() then plays the death
		// animation.
		if (centerTile == 1) {
			alive = false;
			spinFrame = 0;
			MFMain.lives--;
			GameUtil.playTune(0, GameUtil.lifeLostTune);
		}
		// Tiles 15..18 push the ball by 0.5 pixels per step: up, right, down and left.
		if (centerTile == 15)
			velY -= 32768;
		if (centerTile == 16)
			velX += 32768;
		if (centerTile == 17)
			velY += 32768;
		if (centerTile == 18)
			velX -= 32768;
		// Tile 19 lowers acceleration and friction to about 0.15 and 0.12.
		if (centerTile == 19) {
			accel = 9830;
			friction = 7864;
		}
		// Tile 20 caps speed at 1.0 pixel per step.
		if (centerTile == 20) {
			maxSpeed = 65536;
			minSpeed = -65536;
		}
		int x = posX >> 16;
		int y = posY >> 16;
		// Corner samples two pixels inside the 16x16 ball; tiles 4..14 are solid.
		byte topLeftTile = TileMap.tiles[(y + 2 >> 4) * 40 + (x + 2 >> 4)];
		byte topRightTile = TileMap.tiles[(y + 2 >> 4) * 40 + (x + 16 - 2 >> 4)];
		byte bottomLeftTile = TileMap.tiles[(y + 16 - 2 >> 4) * 40 + (x + 2 >> 4)];
		byte bottomRightTile = TileMap.tiles[(y + 16 - 2 >> 4) * 40 + (x + 16 - 2 >> 4)];
		// For straight up or down, only the leading edge is tested; when moving down, the bottom
		// corners are copied into the top-corner variables so one test covers both cases.
		if (direction == 0 || direction == 4) {
			if (direction == 4) {
				topLeftTile = bottomLeftTile;
				topRightTile = bottomRightTile;
			}
			if (topLeftTile > 3 && topLeftTile < 15) {
				// A bounce reflects the velocity, restores the position from before this step and
				// halves the speed, so -3.0 becomes +1.5; integer division truncates toward zero.
				velY = -velY;
				posY = prevY;
				velY /= 2;
				didBounce = true;
				didHorizontal = true;
			} else if (topRightTile > 3 && topRightTile < 15) {
				velY = -velY;
				posY = prevY;
				velY /= 2;
				didBounce = true;
				didHorizontal = true;
			}
		}
		// For right or left the same trick applies: moving left copies the left corners into the
		// right-corner variables.
		if (direction == 2 || direction == 6) {
			if (direction == 6) {
				topRightTile = topLeftTile;
				bottomRightTile = bottomLeftTile;
			}
			if (topRightTile > 3 && topRightTile < 15) {
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
				didHorizontal = true;
			} else if (bottomRightTile > 3 && bottomRightTile < 15) {
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
				didHorizontal = true;
			}
		}
		// Diagonal up-right: a wall at the top-left flips only vertical motion, and one at the
		// bottom-right flips only horizontal motion. Only when neither hits does the leading
		// top-right corner flip both axes.
		if (direction == 1) {
			if (topLeftTile > 3 && topLeftTile < 15) {
				velY = -velY;
				posY = prevY;
				velY /= 2;
				didBounce = true;
				didHorizontal = true;
			} else if (bottomRightTile > 3 && bottomRightTile < 15) {
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
				didHorizontal = true;
			}
			if (!didHorizontal && topRightTile > 3 && topRightTile < 15) {
				velY = -velY;
				posY = prevY;
				velY /= 2;
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
			}
		}
		// The remaining diagonals repeat this pattern with their own leading corner: top-left for
		// 7, bottom-right for 3 and bottom-left for 5.
		if (direction == 7) {
			if (bottomLeftTile > 3 && bottomLeftTile < 15) {
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
				didHorizontal = true;
			} else if (topRightTile > 3 && topRightTile < 15) {
				velY = -velY;
				posY = prevY;
				velY /= 2;
				didBounce = true;
				didHorizontal = true;
			}
			if (!didHorizontal && topLeftTile > 3 && topLeftTile < 15) {
				velY = -velY;
				posY = prevY;
				velY /= 2;
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
			}
		}
		if (direction == 3) {
			if (topRightTile > 3 && topRightTile < 15) {
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
				didHorizontal = true;
			} else if (bottomLeftTile > 3 && bottomLeftTile < 15) {
				velY = -velY;
				posY = prevY;
				velY /= 2;
				didBounce = true;
				didHorizontal = true;
			}
			if (!didHorizontal && bottomRightTile > 3 && bottomRightTile < 15) {
				velY = -velY;
				posY = prevY;
				velY /= 2;
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
			}
		}
		if (direction == 5) {
			if (topLeftTile > 3 && topLeftTile < 15) {
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
				didHorizontal = true;
			} else if (bottomRightTile > 3 && bottomRightTile < 15) {
				velY = -velY;
				posY = prevY;
				velY /= 2;
				didBounce = true;
				didHorizontal = true;
			}
			if (!didHorizontal && bottomLeftTile > 3 && bottomLeftTile < 15) {
				velY = -velY;
				posY = prevY;
				velY /= 2;
				velX = -velX;
				posX = prevX;
				velX /= 2;
				didBounce = true;
			}
		}
	}

	/**
	 * Returns false on every path.
	 */
	public boolean move() {
		if (!alive) {
			return false;
		}
		// The previous position is saved before moving so bounceOffTiles() can roll back to it;
		// this step moves with the old velocity, and input affects the next step.
		prevX = posX;
		prevY = posY;
		posX += velX;
		posY += velY;
		// Keys 20 or 2 pull velY up and keys 19 or 8 push it down, so opposing keys cancel; the
		// result is clamped to [minSpeed, maxSpeed].
		if (keys.keyStates[20] || keys.keyStates[19] || keys.keyStates[2] || keys.keyStates[8]) {
			if (keys.keyStates[20]) {
				velY -= accel;
			} else if (keys.keyStates[2]) {
				velY -= accel;
			}
			if (keys.keyStates[19]) {
				velY += accel;
			} else if (keys.keyStates[8]) {
				velY += accel;
			}
			if (velY < 0) {
				if (velY < minSpeed)
					velY = minSpeed;
			} else if (velY > maxSpeed) {
				velY = maxSpeed;
			}
		} else if (velY != 0) {
			if (velY > 0) {
				velY -= friction;
				if (velY < 0)
					velY = 0;
				if (velY > maxSpeed)
					velY = maxSpeed;
			} else {
				velY += friction;
				if (velY > 0)
					velY = 0;
				if (velY < minSpeed)
					velY = minSpeed;
			}
		}
		// The horizontal axis works the same way, with keys 18 or 4 against keys 17 or 6.
		if (keys.keyStates[18] || keys.keyStates[17] || keys.keyStates[4] || keys.keyStates[6]) {
			if (keys.keyStates[18]) {
				velX -= accel;
			} else if (keys.keyStates[4]) {
				velX -= accel;
			}
			if (keys.keyStates[17]) {
				velX += accel;
			} else if (keys.keyStates[6]) {
				velX += accel;
			}
			if (velX < 0) {
				if (velX < minSpeed)
					velX = minSpeed;
			} else if (velX > maxSpeed) {
				velX = maxSpeed;
			}
		} else if (velX != 0) {
			if (velX > 0) {
				velX -= friction;
				if (velX < 0)
					velX = 0;
				if (velX > maxSpeed)
					velX = maxSpeed;
			} else {
				velX += friction;
				if (velX > 0)
					velX = 0;
				if (velX < minSpeed)
					velX = minSpeed;
			}
		}
		// Spin follows velY when the ball moves straight up or down and velX otherwise, and stops
		// at rest.
		if (velX == 0 && velY == 0) {
			spinAccum = 0;
		} else if (direction == 0) {
			spinAccum += velY;
		} else if (direction == 1) {
			spinAccum += velX;
		} else if (direction == 2) {
			spinAccum += velX;
		} else if (direction == 3) {
			spinAccum += velX;
		} else if (direction == 4) {
			spinAccum += velY;
		} else if (direction == 5) {
			spinAccum += velX;
		} else if (direction == 6) {
			spinAccum += velX;
		} else if (direction == 7) {
			spinAccum += velX;
		}
		// With the accumulator clamped to ±65536, the integer division is nonzero only at the
		// clamp, so the frame steps by at most one per call; & 7 wraps -1 to 7.
		if (spinAccum > 65536) {
			spinAccum = 65536;
		} else if (spinAccum < -65536) {
			spinAccum = -65536;
		}
		spinFrame -= spinAccum / 65536;
		spinFrame &= 0x7;
		return false;
	}

	/**
	 * Returns 0 on every path.
	 */
	public int draw(Graphics gg) {
		updateCamera();
		// Turns world pixels into camera-relative pixels.
		screenX -= cameraX;
		screenY -= cameraY;
		// When both velocities are zero, no branch matches and the last direction and facing are
		// kept.
		if (velX == 0 && velY < 0) {
			facing = 0;
			direction = 0;
		} else if (velX > 0 && velY < 0) {
			facing = 1;
			direction = 1;
		} else if (velX > 0 && velY == 0) {
			facing = 2;
			direction = 2;
		} else if (velX > 0 && velY > 0) {
			facing = 3;
			direction = 3;
		} else if (velX == 0 && velY > 0) {
			facing = 0;
			direction = 4;
		} else if (velX < 0 && velY > 0) {
			facing = 1;
			direction = 5;
		} else if (velX < 0 && velY == 0) {
			facing = 2;
			direction = 6;
		} else if (velX < 0 && velY < 0) {
			facing = 3;
			direction = 7;
		}
		// Moves the origin to GameUtil's offset, whatever translation was there before.
		gg.translate(GameUtil.offsetX - gg.getTranslateX(), GameUtil.offsetY - gg.getTranslateY());
		// Each sprite image is a vertical strip of 16x16 frames; the clip shows one cell, and
		// shifting the image up by frame*16 picks the frame.
		gg.setClip(screenX + 16, screenY + 16, 16, 16);
		if (!alive) {
			// The death animation moves one strip frame every two draws (spinFrame>>1), which is
			// four frames over eight draws. After that the ball respawns, unless
			// MFMain.levelResult is 1.
			if (spinFrame > 7) {
				if (MFMain.levelResult == 1) {
					return 0;
				}
				reset(startX, startY);
			} else {
				gg.drawImage(imageDead, screenX + 16, screenY + 16 - (spinFrame >> 1 << 4), 20);
				spinFrame++;
			}
			return 0;
		}
		if (facing == 0) {
			// Strips 0 and 3 are read backwards: ~spinFrame & 7 equals 7 - spinFrame, so frame 2
			// draws cell 5, 80 pixels up.
			gg.drawImage(imageNorth, screenX + 16, screenY + 16 - ((~spinFrame & 0x7) << 4), 20);
		} else if (facing == 1) {
			gg.drawImage(imageNorthEast, screenX + 16, screenY + 16 - (spinFrame << 4), 20);
		} else if (facing == 2) {
			gg.drawImage(imageEast, screenX + 16, screenY + 16 - (spinFrame << 4), 20);
		} else {
			gg.drawImage(imageNorthWest, screenX + 16, screenY + 16 - ((~spinFrame & 0x7) << 4), 20);
		}
		return 0;
	}

	/**
	 * Centres the camera on the ball: with a 240-pixel screen the offset is (208>>1)-8 = 96, so a
	 * ball at x=500 puts the camera at 404. The camera is then clamped to [0, maxScroll], and the
	 * result is published to MFMain.scrollX/Y.
	 */
	public void updateCamera() {
		screenX = posX >> 16;
		screenY = posY >> 16;
		cameraX = screenX;
		cameraY = screenY;
		cameraX -= (GameUtil.screenWidth - 32 >> 1) - 8;
		if (cameraX > MFMain.maxScrollX) {
			cameraX = MFMain.maxScrollX;
		} else if (cameraX < 0) {
			cameraX = 0;
		}
		cameraY -= (GameUtil.screenHeight - 32 >> 1) - 8;
		if (cameraY > MFMain.maxScrollY) {
			cameraY = MFMain.maxScrollY;
		} else if (cameraY < 0) {
			cameraY = 0;
		}
		MFMain.scrollX = cameraX;
		MFMain.scrollY = cameraY;
	}
}

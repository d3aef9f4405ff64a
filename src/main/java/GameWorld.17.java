/*
 * Runs a fixed pool of 80 level objects, each owning child cells, and handles their movement,
 * drawing and pairwise collision. moveUnit shifts an object's offset and scale vector and
 * recomputes its length and unit direction. countReachable flood-fills across six-neighbour cell
 * links to measure same-kind clusters. resolveCollisions builds an 80x80 matrix of box overlaps
 * and beam hits, then walks it to stack, absorb, pass pairs to collideActors, or score matches of
 * three or more. All state is static and shared between calls, and gameState2 gates which moves
 * and collision steps happen.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all instances share one unit pool, one collision matrix and one
 * set of screen state.
 */
public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable
, Runnable {

	private static boolean isPaused;
	private static boolean active;
	private static boolean running;
	public static int score;
	public static boolean flags[];
	private static byte mapData[];
	private static boolean soundOn3;
	private static boolean busy2;
	private static String statusText;
	private static boolean isLoaded;
	private static boolean dirty;
	private static Image bufferImage;
	private static Graphics backBuffer;
	private static char charBuffer[];
	private static byte levelData4[];
	private static boolean soundOn;
	private static boolean gameOver2;
	private static byte itemLevel[];
	private static int bubbleBunchIndex[];
	private static int bunchCount[];
	private static int bunchOffsets[];
	private static boolean exitRequested;
	private static long startTime;
	public static int gameState2;
	private static boolean musicPlaying;
	private static int angleTable[];
	private static byte tileFlags[];
	private static boolean animating;
	public static int screenId;
	/**
	 * Screen row where the kind 9 and kind 11 lines start and that the kind 1 strip position is
	 * shifted by.
	 */
	public static int bunchTop;
	private static String currentMessage;
	private static boolean cellUnlocked[][];
	private static boolean sfxOn;
	public static int baseX;
	/**
	 * Visit counter that countReachable copies into each cell's spawnDelay; resolveCollisions
	 * resets it to 0 before each search.
	 */
	public static int activeIndex;
	/**
	 * Scratch rectangle filled by getFrameRect; indices 1 and 3 are read as the top and height of
	 * frame 0.
	 */
	public static int clipRect[];
	/**
	 * collideI and collideJ hold the pair of unit indices most recently passed to collideActors.
	 */
	private static int collideI;
	private static int collideJ;
	static LevelObject units[];
	/**
	 * Per-pair bit flags rebuilt on every resolveCollisions call; the diagonal entry marks that a
	 * unit took part in any hit.
	 */
	private static byte collisionMatrix[][];
	static LevelObject activeGroup;
	static int bossParts[][];
	private static Unit cells[];
	static int groupCount;
	private static boolean groupSolid[];

	public static Graphics screenGraphics = null;
	static int screenWidth = 400;
	static int screenHeight = 240;
	/**
	 * Fixed-point one for the Bezier weights, so the squared weights always sum to 256 * 256 = 1
	 * << 16.
	 */
	private static int unitScale = 256;
	/**
	 * Scratch for the latest Bezier point, overwritten on each segment.
	 */
	private static int bezierX;
	private static int bezierY;
	public static SpriteSheet sprites[];

	/**
	 * With includeHidden false, a unit of kind 15, 16 or 17 is skipped only when it has exactly
	 * one cell and a non-null payload; any unit with no cells is never counted.
	 */
	public static final int countActiveUnits(boolean includeHidden)
	{
		int count = 0;
		// Assumes all 80 slots of units are filled.
		for(int i = 0; i < 80; i++)
		{
			LevelObject obj = units[i];
			int kind = obj.kind;
			if(obj.unitCount > 0 && (includeHidden || kind != 15 && kind != 16 && kind != 17 || obj.unitCount != 1 || obj.payload == null))
				count++;
		}

		return count;
	}

	private static void updateUnitDirection(int index)
	{
		LevelObject obj;
		// The length is computed from the integer parts of the scale, then shifted back up by 8,
		// so its low 8 bits are always zero.
		int radius = hypotFixed((obj = units[index]).scaleX >> 8, obj.scaleY >> 8) << 8;
		obj.length = radius;
		// A zero length leaves the previous unitX and unitY untouched, so there is no division by
		// zero.
		if(obj.length > 0)
		{
			// Doubling, adding 1 and halving rounds to nearest. For example, scaleX 768 and length
			// 768 give 131072, then 131073, then 65536, a unit component of 1.0 in 16.16. The long
			// cast keeps scaleX << 17 from overflowing.
			obj.unitX = (int)(((long)obj.scaleX << 16 << 1) / (long)obj.length + 1L) >> 1;
			obj.unitY = (int)(((long)obj.scaleY << 16 << 1) / (long)obj.length + 1L) >> 1;
		}
	}

	public static final void moveUnit(int index, int dx, int dOffsetY, int dScaleX, int dScaleY)
	{
		// States 2, 3, 10 and 11 freeze movement. State 5 still applies the vertical offset and
		// scale but drops the horizontal part.
		if(gameState2 == 2 || gameState2 == 3 || gameState2 == 10 || gameState2 == 11)
			return;
		LevelObject obj = units[index];
		obj.offsetY += dOffsetY;
		obj.scaleY += dScaleY;
		if(gameState2 != 5)
		{
			obj.offsetX += dx;
			obj.scaleX += dScaleX;
			int kind;
			// Kinds 13, 18, 19 and 20 move without the walk animation. Other kinds play animation
			// 6 when moving right and 7 when moving left. With dx zero the animation is left as it
			// is.
			if((kind = obj.kind) != 13 && kind != 19 && kind != 20 && obj.kind != 18)
			{
				if(dx > 0)
				{
					Effect.setAnimation(obj.effect, 6, 30);
					Effect.setVariant(obj.effect, obj.xShift, 20);
				} else
				if(dx < 0)
				{
					Effect.setAnimation(obj.effect, 7, 30);
					Effect.setVariant(obj.effect, obj.xShift, 20);
				}
			}
		}
		// Runs even when only Y changed, because the direction depends on both scale components.
		updateUnitDirection(index);
	}

	/**
	 * Scans only the first unitCount children and returns the first cell at that map position, or
	 * null when none matches.
	 */
	public static final Unit findCellAt(int unitIndex, int x, int y)
	{
		LevelObject owner;
		short count = (owner = units[unitIndex]).unitCount;
		for(int i = 0; i < count; i++)
		{
			Unit cell;
			if((cell = owner.children[i]).mapX == x && cell.mapY == y)
				return cell;
		}

		return null;
	}

	/**
	 * Iterative depth-first search using an explicit Stack. Visited cells get bit 0x8000 and their
	 * visit order in spawnDelay. The start cell always counts as 1, even if its own kind differs.
	 * Any mode other than 0 or 1 returns 1.
	 */
	public static final int countReachable(Unit start, int mode, int kind)
	{
		int count = 1;
		start.flags |= 0x8000;
		start.spawnDelay = activeIndex;
		activeIndex++;
		Stack stack;
		(stack = new Stack()).push(start);
		while(!stack.empty())
		{
			Unit current = (Unit)stack.pop();
			for(int dir = 0; dir < 6; dir++)
			{
				Unit neighbor;
				// A cell carrying 0x8000 or 0x10000 is never entered. Marks are not cleared here,
				// so callers run Unit.clearMarks first.
				if((neighbor = current.squad[dir]) == null || (neighbor.flags & 0x18000) != 0)
					continue;
				switch(mode)
				{
				default:
					break;

				// Mode 0 counts every reachable unblocked cell whatever its kind.
				case 0:
					if((neighbor.flags & 0x10000) != 0)
						break;
					stack.push(neighbor);
					count++;
					neighbor.flags |= 0x8000;
					neighbor.spawnDelay = activeIndex;
					activeIndex++;
					break;

				case 1:
					int neighborKind = neighbor.kind;
					if(neighbor.leader != null)
						neighborKind = neighbor.leader.kind;
					// only the searched kind, kind 10 and the wildcard kinds 46-50, 86 and 53 are followed
					if(neighborKind != kind && neighborKind != 10 && (neighborKind < 46 || neighborKind > 50) && neighborKind != 86 && neighborKind != 53)
						break;
					// Cells with bit 1 set are never entered in mode 1.
					if((neighbor.flags & 1) == 0)
					{
						// cells with a leader and wildcard cells are walked through but not counted
						if(neighbor.leader != null || neighborKind >= 46 && neighborKind <= 50 || neighborKind == 86 || neighborKind == 53)
							count--;
						stack.push(neighbor);
						count++;
						neighbor.flags |= 0x8000;
						neighbor.spawnDelay = activeIndex;
						activeIndex++;
					}
					break;
				}
			}
		}
		return count;
	}

	/**
	 * When screenId is 17 or more, all unit effects are switched off and nothing is drawn. Pass 7
	 * draws only the kind 9 and kind 11 lines; other passes draw the tiled strips for kinds 1 and
	 * 6.
	 */
	private static void drawUnits(int pass)
	{
		if(screenId >= 17)
		{
			for(int i = 0; i < 80; i++)
			{
				LevelObject obj;
				if((obj = units[i]).effect != null)
					Effect.setEnabled(obj.effect, false);
				if(obj.shadowEffect != null)
					Effect.setEnabled(obj.shadowEffect, false);
			}

			return;
		}
		for(int i = 0; i < 80; i++)
		{
			LevelObject obj;
			if(!(obj = units[i]).visible)
				continue;
			if(pass == 7)
			{
				if(obj.kind == 9)
				{
					// The line runs from the effect's bufferIndex column at bunchTop to the
					// object's pixel position (16.16 shifted right by 16). The second, darker line
					// one pixel to the right gives it a two-tone width.
					int startX = obj.effect.bufferIndex;
					int screenX = obj.fixedX >> 16;
					int screenY = obj.fixedY >> 16;
					screenGraphics.setColor(0xff8800);
					drawLine(screenGraphics, startX, bunchTop, screenX, screenY);
					screenGraphics.setColor(0xaa5500);
					drawLine(screenGraphics, startX + 1, bunchTop, screenX + 1, screenY);
				} else
				if(obj.kind == 11)
				{
					int startX = obj.effect.bufferIndex;
					int screenX = obj.fixedX >> 16;
					int screenY = obj.fixedY >> 16;
					// A non-negative shift draws a straight line; a negative shift bends the
					// curve.
					if(obj.shift >= 0)
					{
						screenGraphics.setColor(0xaa00);
						drawLine(screenGraphics, startX, bunchTop, screenX, screenY);
						screenGraphics.setColor(0x7700);
						drawLine(screenGraphics, startX + 1, bunchTop, screenX + 1, screenY);
						continue;
					}
					// quadratic Bezier in five segments, control point pushed sideways by the shift
					int midX = (startX + screenX >> 1) - obj.shift;
					int midY = bunchTop + screenY >> 1;
					int startY = bunchTop;
					int prevX = startX;
					int prevY = startY;
					for(int t = 1; t <= 5; t++)
					{
						// At t = 1, ratio is 51 and inverse is 205, and 51² + 2·51·205 + 205² =
						// 65536. At t = 5, ratio is 256 and inverse is 0, so the last point lands
						// exactly on the object.
						int ratio = t * unitScale / 5;
						int ratioSq = ratio * ratio;
						int inverse = unitScale - ratio;
						int inverseSq = inverse * inverse;
						int cross = inverse * ratio;
						bezierX = (startX * inverseSq + midX * 2 * cross + screenX * ratioSq) / (1 << 16);
						bezierY = (startY * inverseSq + midY * 2 * cross + screenY * ratioSq) / (1 << 16);
						screenGraphics.setColor(0xaa00);
						drawLine(screenGraphics, prevX, prevY, bezierX, bezierY);
						screenGraphics.setColor(0x7700);
						drawLine(screenGraphics, prevX + 1, prevY, bezierX + 1, bezierY);
						prevX = bezierX;
						prevY = bezierY;
					}
				}
				continue;
			}
			if(obj.kind == 1)
			{
				SpriteSheet sheet;
				(sheet = sprites[29]).getFrameRect(0, 0, clipRect, 0);
				// Moves the frame rectangle's top into screen space, so the strip below starts at
				// the bottom of frame 0.
				clipRect[1] += bunchTop;
				drawTiledRow(sheet, 3, obj.fixedX >> 16, clipRect[1] + clipRect[3], (obj.fixedY >> 16) - 9 - sheet.frameHeight(4), obj.fixedY >> 16);
				// The connecting row is drawn once per pair, from the lower index only.
				if(i < obj.targetIndex)
				{
					LevelObject target = units[obj.targetIndex];
					int startX = obj.fixedX >> 16;
					int rowY = clipRect[1];
					int endX = target.fixedX >> 16;
					int offset = target.fixedY >> 16;
					setClipArea(screenGraphics, startX, 0, endX - startX + 1, screenWidth, true);
					int step = sheet.frameWidth(2);
					int x;
					// The first tile is placed by (startX + offset) mod step. For example, startX
					// 5, offset 20 and step 16 give 9, which is more than 5, so x starts at -7;
					// the clip hides what lies outside the span.
					if((x = (startX + offset) % step) > startX)
						x -= step;
					for(; x <= endX; x += step)
						sheet.drawFrame(screenGraphics, 2, x, rowY, 0, 0, 0);

					// Restores the full-screen clip so later drawing is not cut.
					setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
				}
			} else
			if(obj.kind == 6)
			{
				SpriteSheet sheet;
				drawTiledRow(sheet = sprites[29], 3, obj.fixedX >> 16, baseX, (obj.fixedY >> 16) - 9 - sheet.frameHeight(4), 0);
			}
		}
	}

	/**
	 * Draws frame 3 repeatedly from top to bottom at column x, clipped to those rows, then always
	 * restores the full-screen clip.
	 */
	private static void drawTiledRow(SpriteSheet sheet, int type, int x, int top, int bottom, int offset)
	{
		setClipArea(screenGraphics, 0, top, screenWidth, bottom - top + 1, true);
		int step = sheet.frameHeight(3);
		int y;
		if((y = (top + offset) % step) > top)
			y -= step;
		for(; y <= bottom; y += step)
			sheet.drawFrame(screenGraphics, 3, x, y, 0, 0, 0);

		setClipArea(screenGraphics, 0, 0, screenWidth, screenHeight, true);
	}

	public static final void resolveCollisions()
	{
		// State 9 clears every group's solid flag before the usual checks.
		if(gameState2 == 9)
		{
			for(int i = 0; i < groupCount; i++)
				groupSolid[i] = false;

		}
		if(isFading())
			return;
		int activeCount;
		// Fewer than two live units means no pair can collide.
		if((activeCount = countActiveUnits(true)) < 2)
			return;
		for(int i = 0; i < 80; i++)
		{
			for(int j = 0; j < 80; j++)
				collisionMatrix[i][j] = 0;

		}

		// bit 1: bounds overlap, bits 2 and 4: a beam of a kind 0 unit reaches the other unit
		int idx = 80;
		// 589824 is 9 << 16, a 9-pixel pad in 16.16. 1245184 is 19 << 16, the taller vertical pad
		// used for kinds 19 and 20.
		int padX = 589824;
		int padY = 589824;
		int pairCount = 0;
		// idx runs from 79 down to 1 and jdx stays below idx, so each unordered pair is tested
		// once.
		while(--idx > 0)
		{
			LevelObject obj;
			if((obj = units[idx]).unitCount <= 0)
				continue;
			int jdx = idx;
			int kind;
			padY = (kind = obj.kind) == 19 || kind == 20 ? 1245184 : 589824;
			int bx0 = obj.boundLeft + obj.fixedX - padX;
			int bx1 = obj.boundRight + obj.fixedX + padX;
			int by0 = obj.boundTop + obj.fixedY - padY;
			int by1 = obj.boundBottom + obj.fixedY + padY;
			while(--jdx >= 0)
			{
				LevelObject other;
				if((other = units[jdx]).unitCount <= 0 || collisionMatrix[idx][jdx] != 0)
					continue;
				int kind2;
				int kind1;
				padY = ((kind2 = other.kind) == 19 || kind2 == 20) && (kind1 = obj.kind) != 19 && kind1 != 20 || kind == 19 || kind == 20 ? 1245184 : 589824;
				int ox0 = other.boundLeft + other.fixedX - padX;
				int ox1 = other.boundRight + other.fixedX + padX;
				int oy0 = other.boundTop + other.fixedY - padY;
				int oy1 = other.boundBottom + other.fixedY + padY;
				// Kind 25 is left out of the plain overlap test; it is marked only against units
				// in a different group.
				if(bx1 >= ox0 && bx0 <= ox1 && by1 >= oy0 && by0 <= oy1 && obj.kind != 25)
				{
					collisionMatrix[idx][jdx] |= 1;
					collisionMatrix[idx][idx] |= 1;
					collisionMatrix[jdx][idx] |= 1;
					collisionMatrix[jdx][jdx] |= 1;
					pairCount++;
				}
				if(obj.kind == 0)
				{
					// Beam points sit at the unit's own x (k = -1) and at offsets[k] × 19 pixels
					// (0x130000 = 19 << 16), each tested as a point against the other unit's
					// padded box.
					for(int k = obj.offsetCount - 1; k >= -1; k--)
					{
						int shift = k == -1 ? 0 : obj.offsets[k] * 0x130000;
						int px0;
						int px1 = px0 = obj.fixedX + shift;
						int py0;
						int py1 = py0 = obj.fixedY;
						if(px1 >= ox0 && px0 <= ox1 && py1 >= oy0 && py0 <= oy1)
						{
							collisionMatrix[jdx][idx] |= 2;
							collisionMatrix[jdx][jdx] |= 2;
							collisionMatrix[idx][jdx] |= 4;
							collisionMatrix[idx][idx] |= 4;
							pairCount++;
							break;
						}
					}

				} else
				if(obj.kind == 25 && units[idx].group != units[jdx].group)
				{
					collisionMatrix[idx][jdx] |= 1;
					collisionMatrix[jdx][idx] |= 1;
					collisionMatrix[idx][idx] |= 1;
					collisionMatrix[jdx][jdx] |= 1;
					pairCount++;
				}
				if(other.kind != 0)
					continue;
				for(int k = other.offsetCount - 1; k >= -1; k--)
				{
					int shift = k == -1 ? 0 : other.offsets[k] * 0x130000;
					int px0;
					int px1 = px0 = other.fixedX + shift;
					int py0;
					int py1 = py0 = other.fixedY;
					if(px1 >= bx0 && px0 <= bx1 && py1 >= by0 && py0 <= by1)
					{
						collisionMatrix[idx][jdx] |= 2;
						collisionMatrix[idx][idx] |= 2;
						collisionMatrix[jdx][idx] |= 4;
						collisionMatrix[jdx][jdx] |= 4;
						pairCount++;
						break;
					}
				}

			}
		}

		// No hits at all, so the second pass is skipped.
		if(pairCount <= 0)
			return;
		int k = 80;
		int resolved = 0;
		Unit first = null;
		Unit second = null;
		while(--k > 0)
		{
			LevelObject obj;
			// Only units whose diagonal entry shows a hit take part in the per-cell resolution.
			if((obj = units[k]).unitCount <= 0 || collisionMatrix[k][k] == 0)
				continue;
			// The beam hit box spans 9 pixels on each side horizontally and from 9 pixels above
			// down to the unit's own y.
			int minX = obj.fixedX - 589824;
			int minY = obj.fixedY - 589824;
			int maxX = obj.fixedX + 589824;
			int fy = obj.fixedY;
			int j = k;
			while(--j >= 0)
			{
				LevelObject other = units[j];
				byte forward = collisionMatrix[k][j];
				byte backward = collisionMatrix[j][k];
				if(other.unitCount <= 0 || forward == 0)
					continue;
				boolean ownBeam = (forward & 4) > 0;
				// otherBeam comes from bit 4, set in the first pass when the lower-indexed kind 0
				// unit's beam reached this unit.
				boolean otherBeam = (backward & 4) > 0;
				boolean touching = (forward & 1) > 0;
				boolean handled = false;
				Unit ownCells[] = obj.children;
				Unit otherCells[] = other.children;
				int otherMinX = other.fixedX - 589824;
				int otherMinY = other.fixedY - 589824;
				int otherMaxX = other.fixedX + 589824;
				int otherY = other.fixedY;
				// Both cell loops stop as soon as a match is recorded, so at most one matching
				// pair is found per call.
				for(int ci = obj.unitCount - 1; ci >= 0 && resolved == 0; ci--)
				{
					Unit cell = ownCells[ci];
					// handled limits each unit pair to a single response. A beam hit flags the
					// cell with 0x200000 and passes the vector from cell to beam origin to
					// collideActors.
					if(otherBeam && !handled)
					{
						for(int beam = other.offsetCount - 1; beam >= -1; beam--)
						{
							int shift = beam == -1 ? 0 : other.offsets[beam] * 0x130000;
							if(cell.posX < otherMinX + shift || cell.posX > otherMaxX + shift || cell.posY < otherMinY || cell.posY > otherY)
								continue;
							cell.flags |= 0x200000;
							handled = true;
							collideI = k;
							collideJ = j;
							collideActors(k, j, other.fixedX + shift - cell.posX, other.fixedY - cell.posY);
							break;
						}

					}
					for(int oi = other.unitCount - 1; oi >= 0 && resolved == 0; oi--)
					{
						Unit otherCell = otherCells[oi];
						if(ownBeam && !handled)
						{
							for(int beam = obj.offsetCount - 1; beam >= -1; beam--)
							{
								int shift = beam == -1 ? 0 : obj.offsets[beam] * 0x130000;
								if(otherCell.posX >= minX + shift && otherCell.posX <= maxX + shift && otherCell.posY >= minY && otherCell.posY <= fy)
								{
									otherCell.flags |= 0x200000;
									handled = true;
									collideI = k;
									collideJ = j;
									collideActors(k, j, otherCell.posX - (obj.fixedX + shift), otherCell.posY - obj.fixedY);
									break;
								}
							}
						}
						// kinds 19 and 20 may rest on top of another unit without bouncing
						if(touching && ((obj.kind == 19 || obj.kind == 20) && other.kind != 19 && other.kind != 20 && cell.posY < otherCell.posY
								|| obj.kind != 19 && obj.kind != 20 && (other.kind == 19 || other.kind == 20) && otherCell.posY < cell.posY
								|| (obj.kind == 19 || obj.kind == 20) && (other.kind == 19 || other.kind == 20) && (obj.stacked || other.stacked))
								&& obj.scaleY == 0 && other.scaleY == 0 && Unit.distanceSq(cell, otherCell) < 6553600
								&& otherCell.posX >= cell.posX - 1310720 && otherCell.posX <= cell.posX + 1310720
								&& otherCell.posY >= cell.posY - 5242880 && otherCell.posY <= cell.posY + 5242880)
						{
							if(!handled)
							{
								handled = true;
								if(obj.kind == 19 || obj.kind == 20)
									obj.stacked = true;
								if(other.kind == 19 || other.kind == 20)
									other.stacked = true;
							}
						} else
						if(touching && Unit.distanceSq(cell, otherCell) < 1638400 && otherCell.posX >= cell.posX - 1310720
								&& otherCell.posX <= cell.posX + 1310720 && otherCell.posY >= cell.posY - 1310720
								&& otherCell.posY <= cell.posY + 1310720)
						{
							cell.flags |= 0x200000;
							otherCell.flags |= 0x200000;
							if(!handled)
							{
								handled = true;
								// A charged kind 18 unit absorbs the other cell and ends the whole
								// pass at once; no match is scored this call.
								if(obj.kind == 18 && obj.charge > 0)
								{
									absorbUnit(k, j, otherCell);
									return;
								}
								if(other.kind == 18 && other.charge > 0)
								{
									absorbUnit(j, k, cell);
									return;
								}
								if(obj.kind == 19 || obj.kind == 20)
									obj.stacked = false;
								if(other.kind == 19 || other.kind == 20)
									other.stacked = false;
								collideI = k;
								collideJ = j;
								collideActors(k, j, otherCell.posX - cell.posX, otherCell.posY - cell.posY);
							}
							// Cells under a leader are judged by their leader's kind.
							Unit cellRoot = cell.leader != null ? cell.leader : cell;
							Unit otherRoot = otherCell.leader != null ? otherCell.leader : otherCell;
							// Kind 24 units never form a match. Otherwise the first touching pair
							// of equal matchable kinds is recorded.
							if(resolved == 0 && obj.kind != 24 && other.kind != 24 && cellRoot.isMatchable() && cellRoot.kind == otherRoot.kind)
							{
								first = cell;
								second = otherCell;
								resolved = 1;
							} else
							{
								// A root of kind 7, 8 or 9 triggers both roots, rewards both
								// owners with 3, and ends the pass.
								if(cellRoot.kind == 7 || cellRoot.kind == 9 || cellRoot.kind == 8)
								{
									Unit.clearMarks();
									Unit.trigger(cellRoot, 0, true);
									Unit.trigger(otherRoot, 0, true);
									rewardGroup(cellRoot.ownerIndex, 3);
									rewardGroup(otherRoot.ownerIndex, 3);
									return;
								}
								if(otherRoot.kind == 7 || otherRoot.kind == 9 || otherRoot.kind == 8)
								{
									Unit.clearMarks();
									Unit.trigger(otherRoot, 0, true);
									Unit.trigger(cellRoot, 0, true);
									rewardGroup(cellRoot.ownerIndex, 3);
									rewardGroup(otherRoot.ownerIndex, 3);
									return;
								}
							}
						}
					}
				}
			}
		}
		if(resolved != 0)
		{
			// Marks are cleared once for both searches, so cells counted from the first cell are
			// not counted again from the second.
			Unit.clearMarks();
			int count;
			if(first.ownerIndex > -1 && units[first.ownerIndex].kind == 25)
			{
				count = countGroupMatches(first);
			} else
			{
				activeIndex = 0;
				count = countReachable(first, 1, first.kind);
			}
			int total;
			if(second.ownerIndex > -1 && units[second.ownerIndex].kind == 25)
			{
				total = count + countGroupMatches(second);
			} else
			{
				activeIndex = 0;
				total = count + countReachable(second, 1, second.kind);
			}
			// For example, clusters of 2 and 1 give a total of 3, which registers the match and
			// gives each owner a reward of 1.
			if(total >= 3)
			{
				Unit.registerMatch(total);
				rewardGroup(first.ownerIndex, total - 2);
				rewardGroup(second.ownerIndex, total - 2);
			}
		}
	}
}

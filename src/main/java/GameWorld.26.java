/*
 * Runs a step-by-step tutorial on top of a running level. loadTutorial fills per-step text ids and
 * display times from a resource. updateTutorial is called repeatedly and acts only while gameState
 * is 2 and no text is showing. It walks a phase machine that shows a step's text, finds that
 * step's goal, hint and event rows by tutorial index and step, checks the goal, and then advances,
 * restarts the level or finishes. All state lives in shared static fields, so loadTutorial must
 * run before updateTutorial.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class GameWorld extends Canvas implements Renderable, Updatable, Tickable, Runnable
{
	private static int readOffset;
	public static int status;
	private static byte[] dataBuffer;
	private static boolean textShowing;
	private static boolean textClosed;
	private static String currentText;
	private static int[] intValues;
	private static int loadedCount;
	private static boolean[] boolFlags;
	private static byte[] byteData;
	private static byte[] extraData;
	private static int[] tableValues;
	private static boolean[] stateFlags;
	public static int completedSteps;
	public static int requiredSteps;
	public static int selectedIndex;
	private static byte[] rawData;
	public static int gameState;
	private static int position;
	private static int startPosition;
	private static int actionCount;
	private static boolean paused;
	private static boolean visible;
	private static boolean loaded;
	private static boolean confirmPressed;
	public static int[] firstArea;
	private static int[] secondArea;
	private static boolean[] keyStates;
	private static int inputMode;
	private static int elapsedTime;
	private static int restartValue;
	private static int delayTicks;
	private static int tutorialPhase;
	private static int tutorialIndex;
	private static int tutorialStep;
	private static int stepDelay;
	public static boolean eventHandled;
	/**
	 * Holds two entries per step: index step*2 is the step's intro text and step*2+1 its fail
	 * text, with the matching display times in stepTextTimes.
	 */
	private static int[] stepTextIds;
	private static int[] stepTextTimes;
	static boolean[] conditionMet;
	private static int finalTextId;
	private static int finalTextTime;
	private static boolean firstAreaReached;
	private static boolean secondAreaReached;
	/**
	 * Rows in hintTable, eventTable and goalTable are keyed by tutorial index in column 0 and step
	 * in column 1; the remaining columns hold the looked-up values.
	 */
	private static int[][] hintTable;
	private static int[][] eventTable;
	private static int[][] goalTable;
	private static int stepCount;
	private static boolean hintFound;
	private static int hintTarget;
	private static int hintParam;
	private static boolean eventFound;
	private static int eventId;
	private static int goalType;
	private static int goalParam;
	private static boolean goalArmed;
	private static boolean toggleState;
	private static boolean freeMovement;
	private static boolean skipStep;
	private static InputStream resourceStream;

	// Reads the text ids and display times of the given tutorial, skipping the entries of the ones before it.
	private static void loadTutorial(int tutorial)
	{
		try
		{
			openResource("/31");
			int unused = 1;
			byte[] data = readResource(1);
			closeResource();
			// Resets the shared read cursor, so parsing of the freshly read buffer starts from its
			// first byte.
			readOffset = 0;
			int tutorialCount;
			// If the file holds fewer tutorials than requested, nothing is loaded and the previous
			// step data stays in place; a thrown exception also returns silently.
			if ((tutorialCount = readInt(data)) >= tutorial)
			{
				// Skips every earlier tutorial by consuming its entry count and that many pairs of
				// shorts.
				while (tutorial-- > 0)
				{
					int entryCount = readInt(data);
					while (entryCount-- > 0)
					{
						readShort(data);
						readShort(data);
					}
				}
				int entryCount;
				// The last entry is the final text, and the rest pair up per step: for example, 7
				// entries give 6 step entries and stepCount 3.
				stepCount = (entryCount = readInt(data)) - 1 >> 1;
				for (int i = 0; i < entryCount - 1; i++)
				{
					// Text ids are stored minus one, so a stored 0 becomes -1, which later means
					// no text for that slot.
					stepTextIds[i] = readShort(data) - 1;
					stepTextTimes[i] = readShort(data);
				}
				finalTextId = readShort(data) - 1;
				// Halves the stored time with integer division, for example 301 becomes 150.
				finalTextTime = (finalTextTime = readShort(data)) * 400 / 800;
				tutorialStep = 0;
				tutorialPhase = 0;
				hintFound = false;
				eventFound = false;
				return;
			}
		}
		catch (Exception e)
		{
			return;
		}
		String error = "The tutorial texts for the current tutorial do not exist... (see tutorialtexts.xml)";
	}

	// Phases: 0 = show step text, 1 = wait for the step goal, 2 = next step or finish, 3 = restart the level, 4 = tutorial done.
	private static void updateTutorial()
	{
		// Because this guard needs !textShowing, the text checks inside the phases always see no
		// text on screen.
		if (gameState == 2 && !textShowing)
		{
			// Clearing both flags every call makes the hint and event lookups below run again on
			// each update.
			hintFound = false;
			eventFound = false;
			switch (tutorialPhase)
			{
				case 0:
				{
					// Intro text for the current step; the duration is half the stored time, as in
					// loadTutorial.
					int textId = stepTextIds[tutorialStep << 1];
					int time;
					int duration = (time = stepTextTimes[tutorialStep << 1]) * 400 / 800;
					// The phase moves on only once the shown text has been closed and confirmed;
					// both flags are cleared so the next text starts fresh.
					if (textClosed && confirmPressed)
					{
						textClosed = false;
						confirmPressed = false;
						tutorialPhase = 1;
						break;
					}
					if (textId >= 0 && !textShowing)
					{
						textClosed = false;
						showText(textId + 193, 1, false, true, duration);
						textShowing = true;
					}
					else
					{
						tutorialPhase = 1;
					}
					actionCount = 0;
					stepDelay = 0;
					Level.started = false;
					Level.finished = false;
					goalType = -1;
					int tutorialIndexCopy = tutorialIndex;
					int tutorialStepCopy = tutorialStep;
					int currentTutorial = tutorialIndexCopy;
					// Takes the first goal row matching this tutorial and step; the goalType < 0
					// condition stops the loop once a row is found, and with no match goalType
					// stays -1.
					for (int i = 0; i < goalTable.length && goalType < 0; i++)
					{
						if (goalTable[i][0] == currentTutorial && goalTable[i][1] == tutorialStepCopy)
						{
							goalType = goalTable[i][2];
							goalParam = goalTable[i][3];
						}
					}
					toggleState = false;
					// Tutorials above 3 lock controls 39 and 41, those below 3 allow free
					// movement, and tutorial 3 does neither.
					if (tutorialIndex > 3)
					{
						disableControl(39);
						disableControl(41);
						freeMovement = false;
					}
					else if (tutorialIndex < 3)
					{
						freeMovement = true;
					}
					else
					{
						freeMovement = false;
					}
					// Each goal type then locks its own set of controls before the step waits in
					// phase 1.
					if (goalType == 0)
					{
						disableControl(38);
						goalArmed = false;
						break;
					}
					if (goalType == 1)
					{
						disableControl(39);
						disableControl(41);
						break;
					}
					if (goalType == 2)
					{
						disableControl(38);
						disableControl(40);
						break;
					}
					if (goalType == 3)
					{
						disableControl(39);
						disableControl(41);
						break;
					}
					if (goalType == 4)
					{
						disableControl(39);
						disableControl(41);
						break;
					}
					if (goalType == 5)
					{
						disableControl(39);
						disableControl(41);
						break;
					}
					if (goalType == 6)
					{
						disableControl(39);
						disableControl(41);
					}
					break;
				}
				case 1:
				{
					int failed = 0;
					int passed = 0;
					// A step passes or fails only for the checks below; when none of them applies,
					// the step stays in phase 1 and is checked again on the next update.
					if (goalType >= 0)
					{
						if (goalType == 0)
						{
							if ((isKeyDown(0) || getPressedKey() != -1) && goalArmed)
							{
								disableControl(39);
								disableControl(41);
								passed = 1;
							}
						}
						else if (goalType == 1)
						{
							if (Level.finished)
							{
								passed = 1;
							}
						}
						else if (goalType == 2)
						{
							if (actionCount >= goalParam || Level.finished)
							{
								passed = 1;
							}
						}
						else if (goalType == 3)
						{
							if (inputMode == 0 && toggleState)
							{
								disableControl(39);
								disableControl(41);
								passed = 1;
							}
							if (inputMode == 1 && !toggleState)
							{
								disableControl(39);
								disableControl(41);
								failed = 1;
							}
						}
						else if (goalType == 4)
						{
							if (conditionMet[goalParam])
							{
								passed = 1;
							}
							else
							{
								failed = 1;
							}
						}
						else if (goalType == 5)
						{
							firstAreaReached = false;
							secondAreaReached = false;
							computeArea(3, 31, 0, 0, firstArea);
							if (isKeyDown(0) && isInsideArea(firstArea) && inputMode == 0)
							{
								firstAreaReached = true;
								passed = 1;
							}
						}
						else if (goalType == 6)
						{
							computeArea(3, 34, 0, 0, secondArea);
							if (isKeyDown(0) && isInsideArea(secondArea) && inputMode == 0)
							{
								secondAreaReached = true;
								passed = 1;
							}
						}
					}
					else if (Level.finished && !Level.failed && !eventHandled)
					{
						if (!conditionMet[tutorialStep])
						{
							failed = 1;
						}
						else
						{
							passed = 1;
						}
					}
					else if (!Level.finished)
					{
						int tutorialIndexCopy = tutorialIndex;
						int tutorialStepCopy = tutorialStep;
						int currentTutorial = tutorialIndexCopy;
						for (int i = 0; i < hintTable.length && !hintFound; i++)
						{
							if (hintTable[i][0] == currentTutorial && hintTable[i][1] == tutorialStepCopy)
							{
								hintFound = true;
								hintTarget = hintTable[i][2];
								hintParam = hintTable[i][3];
							}
						}
					}
					int tutorialIndexCopy = tutorialIndex;
					int tutorialStepCopy = tutorialStep;
					int currentTutorial = tutorialIndexCopy;
					// The first matching event row fires on every update while the step waits in
					// phase 1.
					for (int i = 0; i < eventTable.length && !eventFound; i++)
					{
						if (eventTable[i][0] == currentTutorial && eventTable[i][1] == tutorialStepCopy)
						{
							eventFound = true;
							eventId = eventTable[i][2];
						}
					}
					if (eventFound)
					{
						triggerEvent(eventId);
					}
					// skipStep forces the step to advance even when the goal has not passed.
					if (passed == 0 && !skipStep)
					{
						if (failed != 0)
						{
							showFailText();
						}
						break;
					}
					tutorialStep++;
					completedSteps++;
					tutorialPhase = 2;
					goalType = -1;
					break;
				}
				case 2:
					if (textClosed && confirmPressed)
					{
						textClosed = false;
						confirmPressed = false;
						tutorialPhase = 4;
						break;
					}
					goalType = -1;
					// stepDelay is 0 when phase 2 begins and drops by one per call after this
					// check, so the branch first runs on the second call in phase 2.
					if ((stepDelay != 0 || completedSteps < requiredSteps) && stepDelay < 0)
					{
						// All steps done: the final text is shown, or the tutorial ends directly
						// when there is none.
						if (completedSteps >= requiredSteps && tutorialStep >= stepCount)
						{
							int finalText;
							if ((finalText = finalTextId) >= 0 && !textShowing)
							{
								textClosed = false;
								showText(finalText + 193, 1, false, true, finalTextTime);
								textShowing = true;
							}
							else if (finalText < 0)
							{
								tutorialPhase = 4;
							}
						}
						else if (completedSteps >= requiredSteps)
						{
							// Undoes this step's increment and returns to phase 0 for the next
							// step's text.
							completedSteps--;
							tutorialPhase = 0;
							delayTicks = 0;
						}
						else
						{
							// Too few completed steps leads to a level restart through phase 3.
							Level.reset();
							tutorialPhase = 3;
						}
					}
					stepDelay--;
					break;
				case 3:
					goalType = -1;
					resetLevel();
					elapsedTime = 0;
					delayTicks = 0;
					// The level restarts from startPosition, and phase 0 then shows the same
					// step's text again because tutorialStep is kept.
					position = startPosition;
					restartValue = computeRestartValue();
					startLevel();
					tutorialPhase = 0;
					break;
				case 4:
					goalType = -1;
					// Leaving gameState 2 stops updateTutorial from acting on later calls.
					gameState = 1;
					if (tutorialIndex >= 3)
					{
						freeMovement = false;
					}
					disableControl(39);
					disableControl(41);
					break;
				default:
					break;
			}
			// Cleared after each update, so an eventHandled value affects only the update that
			// follows it.
			eventHandled = false;
			return;
		}
	}

	// Shows the text that follows a failed step and ends the tutorial.
	public static final void showFailText()
	{
		int textId = stepTextIds[(tutorialStep << 1) + 1];
		int time;
		int duration = (time = stepTextTimes[(tutorialStep << 1) + 1]) * 400 / 800;
		if (textId >= 0 && !textShowing)
		{
			textClosed = false;
			showText(textId + 193, 1, false, true, duration);
			textShowing = true;
		}
		// The tutorial ends even when there is no fail text to show.
		tutorialPhase = 4;
	}
}

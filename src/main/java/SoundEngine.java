/*
 * Plays back frame tracks and sound samples through two separate mechanisms. Each instance steps
 * through the frames of one track of a Sequence, timing each frame as its duration times tempo and
 * handling repeats, and draws the current frame to BaseCanvas.currentGraphics. The static side
 * keeps a 56-slot table of sound data and one channel driven by a ring-buffer command queue.
 * Playback calls only enqueue packets, and processCommands pops them and creates, starts, stops or
 * releases a javax.microedition.media Player. It runs every 100 ms on a worker thread, and
 * directly from stopAll/update while BaseCanvas.paused is set. initialize must run first; until
 * then the queue and sample-table calls do nothing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundEngine implements Runnable
{
    /**
     * Passed unchanged to Sequence.drawAnimationFrame as the two values after the frame index; set
     * only through setVolumes.
     */
    private int volumeLeft;
    private int volumeRight;

    // Sequence and track being played
    private Sequence sequence;
    /**
     * Index of the selected track in the sequence; NO_TRACK (-1) means none, and then rendering,
     * advancing and seeking are all no-ops.
     */
    private int track;
    private int position;
    /**
     * Time added by advance since the current frame was entered; compared against the frame's
     * duration times tempo.
     */
    private int tickAccumulator;
    private int tempo;

    /**
     * Repeats left after the current pass: 0 stops at the last frame, a positive value is counted
     * down per wrap, and a negative value repeats forever.
     */
    private int loopsRemaining;
    private boolean stopped;

    // Default tempo
    private static int DEFAULT_TEMPO = 40;

    // Instrument temporarily applied to the sequence while rendering (-1 = none)
    private int pendingInstrument;

    private static int NO_TRACK = -1;
    /**
     * Only one channel exists, and the public API always addresses channel 0.
     */
    static final int CHANNEL_COUNT = 1;
    private static int SLOT_COUNT;
    private static boolean initialized;

    // Audio-engine resources
    private static byte[][] sampleData;
    private static int[] sampleRates;
    private static Player[] players;
    private static int[] playingIndex;
    /**
     * Holds the startOffset of the sound currently playing; prepare compares a new request against
     * it.
     */
    private static int[] startTimes;
    /**
     * Per-channel player state as set by this code: 0 released, 1 prepared (set by prepare), 2
     * playing (play event), 3 paused (pause event).
     */
    private static int[] playerStates;
    private static int[] volumes;
    private static int[] loopCounts;
    private static Thread thread;
    private static SoundEngine instance;

    // Command queue system
    private static int EVENT_NONE = 0;
    private static int EVENT_LOAD = 1;
    private static int EVENT_UNLOAD = 2;
    private static int EVENT_PLAY = 3;
    private static int EVENT_STOP = 4;
    private static int EVENT_PAUSE = 5;
    private static int EVENT_RESUME = 6;

    /**
     * Ring buffer of 5-int packets, EVENTS_PER_CHANNEL per channel, so 35 ints for the single
     * channel; readPositions and eventCounts give each channel's head and length.
     */
    private static int[] eventBuffer;
    private static int[] readPositions;
    private static int[] eventCounts;
    private static boolean processing;

    private static final int EVENTS_PER_CHANNEL = 7;

    /**
     * Six ints: the five packet fields followed by the queue length seen just before the pop
     * (index 5). It is shared and guarded by the processing flag.
     */
    private static int[] eventTemp;

    SoundEngine()
    {
        reset();
    }

    final void reset()
    {
        this.volumeRight = 0;
        this.volumeLeft = 0;
        this.track = NO_TRACK;
        this.position = 0;
        this.sequence = null;
        this.tickAccumulator = 0;
        this.loopsRemaining = 1;
        this.pendingInstrument = -1;
        this.stopped = true;
    }

    final void setVolumes(int left, int right)
    {
        this.volumeLeft = left;
        this.volumeRight = right;
    }

    final Sequence getSequence()
    {
        return this.sequence;
    }

    final void setSequence(Sequence newSequence)
    {
        sequence = newSequence;
        if (newSequence != null)
        {
            // With NO_TRACK this only clears the track selection (seekPosition returns -1 without
            // touching position); a later startTrack picks the track to play.
            startTrack(NO_TRACK, -1);
            return;
        }
        this.track = NO_TRACK;
    }

    final void startTrack(int startTrack, int loop)
    {
        // A call for the track already running does nothing, so repeated calls do not restart it.
        // A stopped or different track is rewound to frame 0 at the default tempo.
        if (this.stopped || startTrack != this.track)
        {
            this.track = startTrack;
            this.tempo = DEFAULT_TEMPO;
            this.seekPosition(0);
            // loop is the total number of passes: 1 gives loopsRemaining 0 (play once), 3 gives 2
            // extra passes, and 0 gives -1 (repeat forever).
            this.loopsRemaining = loop - 1;
            this.stopped = false;
        }
    }

    final int getTrack()
    {
        return this.track;
    }

    final int seekPosition(int newPosition)
    {
        if (this.track < 0)
        {
            return -1;
        }
        else
        {
            int trackLength = getTrackLength();

            // Wraps by whole track lengths, e.g. length 10 and request 23 give 13 then 3; a value
            // equal to the length is kept as is.
            while (newPosition > trackLength)
            {
                newPosition -= trackLength;
            }

            this.position = newPosition;
            this.tickAccumulator = 0;
            return newPosition;
        }
    }

    final int getPosition()
    {
        return this.position;
    }

    final int getTrackLength()
    {
        if (track >= 0)
        {
            return sequence.getFrameCount(track);
        }
        else
        {
            return -1;
        }
    }

    final boolean isFinished()
    {
        if (track < 0)
        {
            return true;
        }
        else if (loopsRemaining < 0)
        {
            return false;
        }
        else
        {
            return stopped;
        }
    }

    final void render()
    {
        if (track < 0)
        {
            return;
        }
        else if (stopped)
        {
            return;
        }

        // The sequence palette is swapped only for this one draw and restored right after, so
        // other users of the same Sequence see their own palette.
        if (pendingInstrument != -1)
        {
            int setInst = sequence.getPalette();
            sequence.setPalette(pendingInstrument);
            sequence.drawAnimationFrame(BaseCanvas.currentGraphics, track, position, volumeLeft, volumeRight, 0, 0, 0);
            sequence.setPalette(setInst);
        }
        else
        {
            sequence.drawAnimationFrame(BaseCanvas.currentGraphics, track, position, volumeLeft, volumeRight, 0, 0, 0);
        }
    }

    final void advance(int delta)
    {
        if (stopped || track < 0)
        {
            return;
        }

        int trackDelay = 0;
        if (track >= 0)
        {
            // The frame duration is scaled by tempo, e.g. duration 3 at tempo 40 needs 120
            // accumulated units.
            trackDelay = sequence.getFrameDuration(track, position) * tempo;
        }

        // A zero-duration frame holds the track still, and delta is not accumulated on it.
        if (trackDelay == 0)
        {
            return;
        }

        // The check runs before delta is added, and at most one frame advances per call. With
        // delay 120 and delta 50 the accumulator reads 0, 50, 100, 150, and the fourth call steps,
        // leaving 30 + 50 = 80.
        if (tickAccumulator >= trackDelay)
        {

            tickAccumulator -= trackDelay;

            if (position < (sequence.getFrameCount(track) - 1))
            {

                position++;

            }
            else if (loopsRemaining == 0)
            {

                stopped = true;

            }
            else
            {
                // Negative loopsRemaining is never decremented, which keeps an endless track
                // looping.
                if (loopsRemaining > 0)
                {
                    loopsRemaining--;
                }

                position = 0;
            }
        }
        tickAccumulator += delta;
    }

    /**
     * Takes a step that is already due without adding time, then reports isFinished.
     */
    final boolean step()
    {
        advance(0);
        return isFinished();
    }


    // EVENT HANDLING

    /*
       Event packet format (5 ints per event):
       [0] Event type (EVENT_PLAY, EVENT_LOAD, EVENT_UNLOAD, EVENT_STOP, EVENT_PAUSE, EVENT_RESUME)
       [1] Sound ID
       [2] Start offset
       [3] Priority
       [4] Loop count — how many times the sound repeats (0 = forever)
     */

    private static final int wrapIndex(int idx)
    {
        while (idx >= EVENTS_PER_CHANNEL) idx -= EVENTS_PER_CHANNEL;
        while (idx < 0) idx += EVENTS_PER_CHANNEL;
        return idx;
    }

    private static final int slotOffset(int channel, int slot)
    {
        // Start of one packet, e.g. channel 0, slot 3 gives 15.
        return channel * EVENTS_PER_CHANNEL * 5 + slot * 5;
    }

    private static synchronized void addEvent(int channel, int type, int param1, int startOffset, int priority, int volume)
    {
        if (!initialized)
        {
            return;
        }

        int readPos = readPositions[channel];
        int count = eventCounts[channel];
        // The slot after the last queued event, e.g. readPos 5 and count 4 give wrapIndex(9) = 2.
        int writePos = wrapIndex(readPos + count);

        // Drop queued events of the same type; load/play events only if their offset is not lower
        for (int i = 0; i < count; i++)
        {
            // Walks the queued slots from newest to oldest. Matches are blanked to EVENT_NONE in
            // place rather than removed, so they still take a pop and fall to the switch default.
            int slot = wrapIndex(writePos - i - 1);
            int base = slotOffset(channel, slot);
            if (eventBuffer[base] == type && ((type != EVENT_PLAY && type != EVENT_LOAD) || eventBuffer[base + 2] >= startOffset))
            {
                eventBuffer[base] = EVENT_NONE;
            }
        }

        // The new event goes at readPos + count. When EVENTS_PER_CHANNEL (7) events are already
        // queued, the oldest unread event is dropped so that its slot can take the new one.
        if (count >= EVENTS_PER_CHANNEL)
        {
            // With 7 queued, writePos equals readPos, so the oldest event is overwritten; the head
            // moves on one and the count drops to 6 before the increment below.
            readPositions[channel] = wrapIndex(readPos + 1);
            eventCounts[channel]--;
        }

        int base = slotOffset(channel, writePos);
        eventBuffer[base] = type;
        eventBuffer[base + 1] = param1;
        eventBuffer[base + 2] = startOffset;
        eventBuffer[base + 3] = priority;
        eventBuffer[base + 4] = volume;
        eventCounts[channel]++;
    }

    private static final void addSimpleEvent(int ch, int type)
    {
        addEvent(ch, type, -1, -1, -1, -1);
    }

    private static synchronized void popEvent(int channel, int[] dest)
    {
        // Records the length before popping, so a value above 0 means dest now holds a valid
        // packet.
        dest[5] = eventCounts[channel];

        if (eventCounts[channel] > 0)
        {
            int base = slotOffset(channel, readPositions[channel]);
            System.arraycopy(eventBuffer, base, dest, 0, 5);
            readPositions[channel] = wrapIndex(readPositions[channel] + 1);
            eventCounts[channel]--;
        }
    }


    // PUBLIC API

    static void initialize(int maxSounds)
    {
        // Two objects are loaded through BaseCanvas before any sound state is allocated.
        BaseCanvas.loadObject(0x103);
        BaseCanvas.loadObject(277);

        players = new Player[CHANNEL_COUNT];
        playingIndex = new int[CHANNEL_COUNT];
        startTimes = new int[CHANNEL_COUNT];
        playerStates = new int[CHANNEL_COUNT];
        volumes = new int[CHANNEL_COUNT];
        loopCounts = new int[CHANNEL_COUNT];
        eventBuffer = new int[CHANNEL_COUNT * EVENTS_PER_CHANNEL * 5];
        readPositions = new int[CHANNEL_COUNT];
        eventCounts = new int[CHANNEL_COUNT];
        eventTemp = new int[6];

        for (int i = 0; i < CHANNEL_COUNT; i++)
        {
            playingIndex[i] = -1;
            readPositions[i] = 0;
            eventCounts[i] = 0;
        }

        SLOT_COUNT = 0x38;
        sampleData = new byte[SLOT_COUNT][];
        sampleRates = new int[SLOT_COUNT];
        // The flag and instance are set before the worker starts, so its first processCommands
        // call already sees a ready engine.
        initialized = true;
        instance = new SoundEngine();
        thread = new Thread(instance);
        thread.start();
    }

    static final void loadSample(byte[] data, int rate, int slot)
    {
        storeSample(data, rate, slot);
    }

    static void storeSample(byte[] data, int rate, int slot)
    {
        if (!initialized)
        {
            return;
        }
        else
        {
            // Null or empty data is ignored and leaves any sample already in the slot.
            if (data != null && data.length > 0)
            {
                sampleData[slot] = data;
                sampleRates[slot] = rate;
            }
            return;
        }
    }

    static boolean hasSample(int slot)
    {
        // Safe to call before initialize: a missing table gives false.
        if (sampleData != null && slot < sampleData.length && sampleData[slot] != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    static void clearSample(int slot)
    {
        if (!initialized)
        {
            return;
        }
        else
        {
            if (slot < 0)
            {
                return;
            }
            else
            {
                sampleData[slot] = null;
                // The slot's reference is dropped first, so the following collection can reclaim
                // the sample bytes.
                BaseCanvas.collectGarbage();
                return;
            }
        }
    }

    static void playSound(int slot, int priority, int volume)
    {
        if (slot < 0)
        {
            return;
        }

        // The packet fields end up as [1] slot, [2] volume, [3] the constant 100 and [4] priority.
        // processCommands uses [2] as startOffset, stores [3] in volumes and uses [4] as the loop
        // count.
        addEvent(0, EVENT_PLAY, slot, volume, 100, priority);
    }

    static final void stop2(int slot)
    {
        addSimpleEvent(0, EVENT_STOP);
    }

    static final void pause()
    {
        addSimpleEvent(0, EVENT_PAUSE);
    }

    static final void resume()
    {
        addSimpleEvent(0, EVENT_RESUME);
    }


    // INTERNAL PROCESSING

    private static void prepare(int channel, int slot, int startOffset) throws Exception
    {
        // A playing sound with a lower recorded offset is kept. With 20 playing, a request with 30
        // is ignored, while one with 10 or 20 replaces it.
        if (playerStates[channel] == 2 && startTimes[channel] < startOffset)
        {
            return;
        }

        // A request for the slot already prepared or playing keeps the existing player. For a
        // playing one, the play event then stops at the state check, so it is not restarted.
        if (playingIndex[channel] == slot && playerStates[channel] != 0)
        {
            return;
        }

        releasePlayer(channel);

        if (players[channel] == null)
        {
            if (sampleData[slot] == null)
            {
                return;
            }
            // The sampleRates value is not passed as a number: it is turned into a string by
            // BaseCanvas.getString, and that string is the content type given to
            // Manager.createPlayer.
            players[channel] = Manager.createPlayer(new ByteArrayInputStream(sampleData[slot]), BaseCanvas.getString(sampleRates[slot]));
        }

        if (players[channel] == null)
        {
            return;
        }

        // Moves the player through REALIZED to PREFETCHED, so the later start() has its resources
        // already acquired.
        players[channel].realize();
        players[channel].prefetch();
        playerStates[channel] = 1;
        playingIndex[channel] = slot;
    }

    static void ensureThread()
    {
        if (thread != null && !thread.isAlive())
        {
            thread.start();
        }
    }

    private static void processCommands()
    {
        if (!initialized)
        {
            return;
        }

        // Guards against re-entry, because processCommands is called both from the worker thread
        // and directly from stopAll/update while paused. The flag is checked and set under the
        // class lock.
        synchronized (SoundEngine.class)
        {
            if (processing)
            {
                return;
            }

            processing = true;
        }

        for (int ch = 0; ch < CHANNEL_COUNT; ch++)
        {
            int[] dest = eventTemp;
            popEvent(ch, dest);
            if (eventTemp[5] > 0)
            {
                // A player recorded as playing that is no longer in the STARTED state, such as one
                // that has reached its end, is demoted to prepared. prepare's priority check then
                // no longer blocks new sounds.
                if (playerStates[ch] == 2)
                {
                    boolean ready;
                    try
                    {
                        ready = isReady(ch);
                    }
                    catch (Exception e)
                    {
                        ready = false;
                    }

                    if (!ready)
                    {
                        playerStates[ch] = 1;
                    }
                }

                // Runs until a pop finds the queue empty. Each event has its own try, so a failing
                // Player call skips only that event.
                while (eventTemp[5] > 0)
                {
                    try
                    {
                        // Case labels are the numeric values of EVENT_LOAD to EVENT_RESUME;
                        // EVENT_NONE (0) and blanked slots fall to default.
                        switch (eventTemp[0])
                        {
                            case 1:
                                prepare(ch, eventTemp[1], eventTemp[2]);
                                break;

                            case 2:
                                releasePlayer(ch);
                                break;

                            case 3:
                            {
                                int slot = eventTemp[1];
                                int startOffset = eventTemp[2];
                                int p4 = eventTemp[4];
                                int p3 = eventTemp[3];
                                int loopCount = p4;
                                int soundID = slot;
                                int idx = ch;

                                // While paused, play requests are popped and discarded, not
                                // deferred.
                                if (BaseCanvas.paused)
                                {
                                    break;
                                }

                                prepare(idx, soundID, startOffset);

                                if (BaseCanvas.paused)
                                {
                                    break;
                                }

                                if (playerStates[idx] != 1 || players[idx] == null)
                                {
                                    break;
                                }

                                if (loopCount == 0)
                                {
                                    // For a Player a loop count of -1 means repeat indefinitely,
                                    // which is how a packet value of 0 is honoured.
                                    players[idx].setLoopCount(-1);
                                }
                                else
                                {
                                    players[idx].setLoopCount(loopCount);
                                }

                                players[idx].start();
                                playerStates[idx] = 2;
                                volumes[idx] = p3;
                                loopCounts[idx] = loopCount;
                                startTimes[idx] = startOffset;
                                playingIndex[idx] = soundID;
                                break;
                            }

                            case 4:
                            {
                                int idx = ch;
                                if (players[idx] != null)
                                {
                                    players[idx].stop();
                                    playerStates[idx] = 1;
                                    // stop() has already run here, and releasePlayer runs it again
                                    // before deallocating and closing.
                                    releasePlayer(idx);
                                }
                                break;
                            }

                            case 5:
                            {
                                int idx = ch;
                                if (playerStates[idx] == 2 && players[idx] != null)
                                {
                                    players[idx].stop();
                                    // State 3 marks a pause, so only a resume event restarts this
                                    // player; stop and play do not use this state.
                                    playerStates[idx] = 3;
                                }
                                break;
                            }

                            case 6:
                            {
                                int idx = ch;
                                if (playerStates[idx] == 3 && players[idx] != null)
                                {
                                    players[idx].start();
                                    playerStates[idx] = 2;
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    dest = eventTemp;
                    popEvent(ch, dest);
                }
            }
        }

        synchronized (SoundEngine.class)
        {
            processing = false;
        }
    }

    public final void run()
    {
        // Polls the queue every 100 ms, and an interrupted sleep just continues the loop.
        while (thread != null)
        {
            processCommands();
            try
            {
                Thread.sleep(100L);
            }
            catch (Exception e)
            {
            }
        }
    }

    protected static boolean isReady(int channel)
    {
        if (!initialized)
        {
            return false;
        }
        else if (channel < CHANNEL_COUNT && players[channel] != null)
        {
            boolean ready = true;
            // 400 is the value of Player.STARTED in the MMAPI, so this is true only while the
            // player is actually running.
            if (players[channel].getState() != 400)
            {
                ready = false;
            }
            return ready;
        }
        else
        {
            return false;
        }
    }

    private static void releasePlayer(int channel) throws Exception
    {
        if (!initialized)
        {
            return;
        }

        if (players[channel] != null)
        {
            // The player is stopped, deallocated and closed in that order before the reference is
            // dropped. The state and index are reset even when no player existed.
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
        }
        playerStates[channel] = 0;
        playingIndex[channel] = -1;
    }

    static void stopAll()
    {
        for (int ch = 0; ch < CHANNEL_COUNT; ch++)
        {
            addSimpleEvent(ch, EVENT_STOP);
        }

        // While paused, the queue is also drained in the caller's thread. If the worker is already
        // inside processCommands, the re-entry guard makes this call return at once.
        if (BaseCanvas.paused)
        {
            processCommands();
        }
    }

    static int getPlayingIndex()
    {
        if (!initialized)
        {
            return -1;
        }

        if (playingIndex != null)
        {
            // Reports channel 0 only, -1 when nothing is prepared or playing.
            return playingIndex[0];
        }
        else
        {
            return -1;
        }
    }

    static void update()
    {
        try
        {
            // Every call queues a stop for all channels and, while paused, processes the queue
            // immediately; any exception is swallowed.
            stopAll();
            if (BaseCanvas.paused)
            {
                processCommands();
            }
        }
        catch (Exception e)
        {
        }
    }
}

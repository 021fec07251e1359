package com.quarirex.sonitrol.touchscreenandroidkeypad.activity_helpers;

import android.content.Context;
import android.media.SoundPool;

import com.quarirex.sonitrol.touchscreenandroidkeypad.R;

/**
 * Plays one cadence at a time. Each play releases the previous pool and builds a fresh
 * single-stream pool.
 */
public class Cadence {

	private static final int _INFINITE_BEEPS = -1;

	// Caller context
	private Context _context;

	// SoundPool Engine
	private SoundPool _soundPoolAnnunciationCadence;
	private int _soundPoolID;
	// the stream that play returned, which is what stop takes
	private volatile int _streamID;
	/**
	 * This is read inside the load-complete callback, after play() has returned.
	 */
	private volatile int _repeatBeeps;
	private int _cadence_id;

	private String TAG = "Cadence Class";

	// ---------- Member Functions --------------
	public Cadence(Context context) { 

		_context = context;

	}

	public void play(byte CADENCE_TYPE) { 
		// NONE and unknown types leave _cadence_id at 0 and return before anything is released, so
		// a cadence already playing keeps going.
		_cadence_id = 0;
		switch (CADENCE_TYPE)
		{
		case Annunciation.CADENCE_TYPE_NONE: 
			// no cadence
			break;
		case Annunciation.CADENCE_TYPE_VALID_ENTRY:
			_repeatBeeps = 0;		// play it once
			_cadence_id = R.raw.cadence_valid;
			break;
		case Annunciation.CADENCE_TYPE_IBASE_COMMS_LOSS:
			// The SoundPool loop count is extra repeats: 0 plays once, -1 loops until stopped, and
			// 2 plays three times in all.
			_repeatBeeps = 2;		// repeat it twice
			_cadence_id = R.raw.cadence_ibase_comms_lost;
			break;
		case Annunciation.CADENCE_TYPE_ABORTED_ALARM:
			_cadence_id = R.raw.cadence_abroted_alarm;
			// 299 repeats gives 300 plays.
			_repeatBeeps = 299;
			break;
		case Annunciation.CADENCE_TYPE_EXIT_TEST_MODE:
			_cadence_id = R.raw.cadence_test;
			_repeatBeeps = 5;
			break;
		case Annunciation.CADENCE_TYPE_PWR_BATT:
			_cadence_id = R.raw.cadence_battery_power;
			_repeatBeeps = _INFINITE_BEEPS;		// loop until stopped
			break;
		case Annunciation.CADENCE_TYPE_BURG_ALARM:
			_cadence_id = R.raw.cadence_burg;
			_repeatBeeps = _INFINITE_BEEPS;		// loop until stopped
			break;
		case Annunciation.CADENCE_TYPE_TAMPER:

			_cadence_id = R.raw.cadence_tamper;
			_repeatBeeps = _INFINITE_BEEPS;		// loop until stopped
			break;
		case Annunciation.CADENCE_TYPE_TROUBLE:
			_cadence_id = R.raw.cadence_trouble;
			_repeatBeeps = _INFINITE_BEEPS;		// loop until stopped
			break;
		case Annunciation.CADENCE_TYPE_SHORT:
			_cadence_id = R.raw.cadence_short;
			_repeatBeeps = 0;		// play it once
			break;
		case Annunciation.CADENCE_TYPE_FIRE:
			_cadence_id = R.raw.cadence_fire;
			_repeatBeeps = _INFINITE_BEEPS;		// loop until stopped
			break;
		case Annunciation.CADENCE_TYPE_KEYPAD_COMMS_LOST:
			_cadence_id = R.raw.cadence_keypad_comms_lost;
			_repeatBeeps = _INFINITE_BEEPS;
			break;
		case Annunciation.CADENCE_TYPE_PERSISTENT_CHIME:
			_cadence_id = R.raw.cadence_persistent;
			_repeatBeeps = _INFINITE_BEEPS;		// loop until stopped
			break;
		case Annunciation.CADENCE_TYPE_INVALID_ENTRY:
			_cadence_id = R.raw.cadence_long;
			_repeatBeeps = 0;		// play it once
			break;
		case Annunciation.CADENCE_TYPE_MOMENTARY_CHIME_LONG:
			_cadence_id = R.raw.cadence_persistent;
			_repeatBeeps = 0;		// play it once
			break;
		default:
			break;
		} 
		if (_cadence_id == 0) return;		// No cadence selected

		// if a cadence exists stop it and release preparing to load a new one
		releaseSoundPool();

		_soundPoolAnnunciationCadence = new SoundPool.Builder().setMaxStreams(1).build();
		// Once the cadence is loaded then play it so many times..
        _soundPoolAnnunciationCadence.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                                       int status) {
            	// Loading is asynchronous, so playback starts only from this callback, using the
            	// ID stored by load().
            	_streamID = _soundPoolAnnunciationCadence.play(_soundPoolID, 1f, 1f, 1, _repeatBeeps, 1f); 
            }

        });

             

        // The returned sample ID is what play uses.
        _soundPoolID = _soundPoolAnnunciationCadence.load(_context,  _cadence_id, 1); 


	}

	/**
	 * Stops playback but keeps the pool; releaseSoundPool frees it. Exceptions are swallowed.
	 */
	public void stop() {
		if (null != _soundPoolAnnunciationCadence)
			try {
			_soundPoolAnnunciationCadence.stop(_streamID);
		} catch (Exception e){ ;	}
		
	}



	/**
	 * The pool is nulled after release, so a second call does nothing.
	 */
	public void releaseSoundPool() {

		if (null != _soundPoolAnnunciationCadence)
		{
			try {
			_soundPoolAnnunciationCadence.stop(_streamID);
		} catch (Exception e){ ;	}

			_soundPoolAnnunciationCadence.release();
			_soundPoolAnnunciationCadence = null;
		}
	}

}

/*
 * Receives a firmware image as numbered fragments of numbered blocks and writes each fragment to
 * its own file in the app's files directory. It checks a CRC32 over each fragment and, after the
 * final fragment, joins the fragment files into one package file. AddBlock is the entry point for
 * data: a 1:1 block starts a fresh download through StartDownload, and later blocks are checked
 * against the expected fragment, block and processor numbers. The expected numbers, the running
 * CRC and the open fragment stream are state shared across calls, and set_State changes the
 * counters and CRC as side effects. HandleTimeout lets a caller's timers either wait for a
 * fragment retry or discard the whole download.
 */
package com.quarirex.sonitrol.touchscreenandroidkeypad;

import android.content.Context;
import android.util.Log;

import com.quarirex.sonitrol.touchscreenandroidkeypad.ppc_helpers.FirmwareDownloadBlock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

public class FirmwareDownloadHandler {

    private final String TAG = "FirmwareDownloadHandler";

    /**
     * Timeout kinds passed to HandleTimeout. Any other value is logged and resets the handler, as
     * the last three kinds do.
     */
    public static final int FWDL_TIMEOUT_WAITING_FOR_NEXT_BLOCK = 1;
    public static final int FWDL_TIMEOUT_WAITING_FOR_NEXT_FRAGMENT = 2;
    public static final int FWDL_TIMEOUT_WAITING_FOR_FRAGMENT_RETRY = 3;
    public static final int FWDL_TIMEOUT_WAITING_FOR_INSTALLATION_COMPLETION = 4;

    /**
     * Download states held in _state. set_State attaches side effects only to entering UNDERWAY
     * and FRAGMENT_COMPLETE.
     */
    public static final int FWDL_STATE_IDLE = 0;
    public static final int FWDL_STATE_UNDERWAY = 1;
    public static final int FWDL_STATE_FRAGMENT_COMPLETE = 2;
    public static final int FWDL_STATE_WAIT_FOR_FRAGMENT_RETRY = 3;
    public static final int FWDL_STATE_DOWNLOAD_COMPLETE = 4;
    public static final int FWDL_WAITING_TO_REQUEST_CONTROLLER_INFO = 5;

    /**
     * Both counters start at 1. The block counter goes back to 1 whenever a fragment begins or
     * completes, while the fragment counter is rewound only by StartDownload and Initialize.
     */
    private int _expectedFragmentNumber;
    private int _expectedBlockNumber;
    private int _state = FWDL_STATE_IDLE;

    private int _downloadType;

    /**
     * CRC32 of the current fragment's blocks only; a new instance is made each time the state
     * enters UNDERWAY.
     */
    private CRC32 _runningCRC;
    private File _currentOutputFile;
    private OutputStream _outputStream;
    private String _baseOutputFilename;
    /**
     * Fragment files in arrival order. FinishDownload concatenates them in this order, so a
     * restarted fragment is removed from the list before its file is reopened and appended again.
     */
    private List<File> _outputFiles;
    private File _packageFile;

    /**
     * Set only by StartDownload, so the no-argument CleanUpInstallationFiles does nothing before
     * the first download starts.
     */
    private Context _context;

    /**
     * Returns the handler to a clean slate: it deletes all fragment and package files, rewinds
     * both counters to 1 and goes IDLE. Entering IDLE has no side effect in set_State, so it is
     * the explicit counter resets that matter here.
     */
    private void Initialize() {
        CleanUpInstallationFiles();
        init_ExpectedFragmentNumber();
        init_ExpectedBlockNumber();
        set_State(FWDL_STATE_IDLE);
    }

    public void HandleTimeout(int type) {
        switch (type) {
            case FWDL_TIMEOUT_WAITING_FOR_NEXT_BLOCK:
                Log.w(TAG, String.format("Timed out waiting for block %d of fragment %d.",
                        get_ExpectedBlockNumber(), get_ExpectedFragmentNumber()));

                // Flushes and closes the partial fragment whichever way the timeout is resolved
                // below.
                CloseFragmentFile();

                // for fragment-1 start over
                if (1 == get_ExpectedFragmentNumber()) {
                    CleanUpInstallationFiles();
                    set_State(FWDL_STATE_IDLE);
                } else {
                    // For all other fragments, wait for a retry
                    set_State(FWDL_STATE_WAIT_FOR_FRAGMENT_RETRY);
                }
                break;

            case FWDL_TIMEOUT_WAITING_FOR_NEXT_FRAGMENT:
                // A download is never complete if this happens -- we can't use the package
                Log.w(TAG, String.format("Timed out waiting for start of fragment %d. Abandoning all hope for this download.",
                        get_ExpectedFragmentNumber()));
                Initialize();
                break;

            case FWDL_TIMEOUT_WAITING_FOR_FRAGMENT_RETRY:
                Log.w(TAG, String.format("Timed out waiting for retry of fragment %d", get_ExpectedFragmentNumber()));
                Initialize();
                break;

            case FWDL_TIMEOUT_WAITING_FOR_INSTALLATION_COMPLETION:
                Log.w(TAG, "Timed out waiting for package to install");
                Initialize();
                break;

            default:
                Log.w(TAG, String.format("Received an unknown timeout identifier: %d", type));
                Initialize();
                break;
        }
    }

    /**
     * Prepares a new download from a 1:1 block: it keeps the context, rewinds the counters, starts
     * an empty fragment list, deletes leftover installation files and records the processor
     * number. It does not change the state; AddBlock then enters UNDERWAY, which resets the CRC,
     * and opens the first fragment file.
     */
    private void StartDownload(FirmwareDownloadBlock block, Context context) {
        _context = context;

        if (1 != block.get_blockNumber() && 1 != block.get_fragmentNumber()) {
            throw new IllegalStateException(String.format("Cannot start a download with fragment:block %d:%d. Must be 1:1",
                    block.get_fragmentNumber(), block.get_blockNumber()));
        }

        init_ExpectedFragmentNumber();
        init_ExpectedBlockNumber();

        _outputFiles = new ArrayList<File>();
        CleanUpInstallationFiles();

        // Throws IllegalArgumentException for any processor number other than the application and
        // controller values, before the base filename is built.
        set_downloadType(block.get_processorNumber());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH-mm-ss", Locale.US);
        Date now = new Date();
        // Gives names like fwdl_<processor>_<yyyy_MM_dd_HH-mm-ss>, shared by every fragment file
        // and the package of this download. Locale.US keeps the digits ASCII whatever the device
        // locale is.
        _baseOutputFilename = "fwdl_" + block.get_processorNumber() + "_" + sdf.format(now);
    }

    /**
     * Validates and stores one incoming block. A 1:1 block always restarts the download; otherwise
     * a wrong fragment, an out-of-sequence block other than block 1, or a different processor
     * throws before anything is written. For example, after 2:1 and 2:2 the expected block is 3: a
     * block 2:1 is accepted as a restart of fragment 2, while 2:4 or 3:1 throws
     * IllegalStateException.
     */
    void AddBlock(FirmwareDownloadBlock block, Context context) {
        if ((1 == block.get_fragmentNumber()) && (1 == block.get_blockNumber())) {
            // Going IDLE first makes the later set_State(UNDERWAY) count as a change, which is
            // what resets the block counter and CRC.
            if (!is_Idle()) {
                CloseFragmentFile();
                set_State(FWDL_STATE_IDLE);
            }

            StartDownload(block, context);
        } else if (block.get_fragmentNumber() != get_ExpectedFragmentNumber()) {
            throw new IllegalStateException(String.format("Expected fragment:block %d:%d but got %d:%d",
                    get_ExpectedFragmentNumber(), get_ExpectedBlockNumber(),
                    block.get_fragmentNumber(), block.get_blockNumber()));

        } else if (1 != block.get_blockNumber() && block.get_blockNumber() != get_ExpectedBlockNumber()) {
            throw new IllegalStateException(String.format("For fragment %d, expected block %d but got %d",
                    block.get_fragmentNumber(), get_ExpectedBlockNumber(), block.get_blockNumber()));

        } else if (block.get_processorNumber() != get_downloadType()) {
            throw new IllegalStateException(String.format("Expected processor number %d but got %d",
                    get_downloadType(), block.get_processorNumber()));
        }

        if (1 == block.get_blockNumber()) {
            // Deal with a restart
            if (1 != get_ExpectedBlockNumber()) {
                CloseFragmentFile();
                set_State(FWDL_STATE_IDLE);

                if (_currentOutputFile.exists()) {
                    if (!_currentOutputFile.delete()) {
                        throw new IllegalStateException(String.format("Sender restarted fragment %d but could not delete partial fragment file %s",
                                block.get_fragmentNumber(), _currentOutputFile.toString()));
                    }
                }
                _outputFiles.remove(_currentOutputFile);
            }

            set_State(FWDL_STATE_UNDERWAY);
            // Opens a file for this fragment, truncating any earlier one, and appends it to
            // _outputFiles.
            OpenFragmentFile(block);
        }

        try {
            // A failed write is rethrown as IllegalStateException, before the CRC or the counter
            // is touched.
            _outputStream.write(block.get_imageData());
        } catch (IOException e) {
            throw new IllegalStateException(String.format("Could not find file %s when writing fragment:block %d:%d",
                    _currentOutputFile, block.get_fragmentNumber(), block.get_blockNumber()));
        }

        // The expected block advances by one, so it names the block after the last one stored.
        _runningCRC.update(block.get_imageData());
        increment_ExpectedBlockNumber();

        // Last block in a fragment?
        if (block.get_blockNumber() == block.get_totalBlocks()) {
            // The CRC covers only this fragment's data, because entering UNDERWAY on block 1
            // created a fresh CRC32.
            if (_runningCRC.getValue() != block.get_imageCRC()) {
                throw new IllegalStateException(String.format("Bad CRC for fragment %d. Expected 0x%x but got 0x%x",
                        block.get_fragmentNumber(), block.get_imageCRC(), _runningCRC.getValue()));
            }

            CloseFragmentFile();

            if (block.is_finalFragment()) {
                // Deal with the download
                set_State(FWDL_STATE_DOWNLOAD_COMPLETE);
                FinishDownload();
            } else {
                // Entering FRAGMENT_COMPLETE advances the expected fragment and resets the
                // expected block to 1 inside set_State.
                set_State(FWDL_STATE_FRAGMENT_COMPLETE);
            }
        }
    }

    /**
     * Builds the name from the base name, the fragment number and the fragment extension string
     * resource, inside the app's files directory. Open errors become IllegalStateException, and
     * the file is added to the list only after it opened.
     */
    private void OpenFragmentFile(FirmwareDownloadBlock block) {
        // Write out this fragment block to a file
        String outputFilename = _baseOutputFilename + "_" + "fragment_" + block.get_fragmentNumber() + _context.getString(R.string.fragment_ext);

        try {
            _currentOutputFile = new File(_context.getFilesDir(), outputFilename);
            _outputStream = new BufferedOutputStream(new FileOutputStream(_currentOutputFile));
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(String.format("Could not find file %s when writing fragment:block %d:%d",
                    outputFilename, block.get_fragmentNumber(), block.get_blockNumber()));
        } catch (SecurityException e) {
            throw new IllegalStateException(String.format("Did not have permission to write to file %s when writing fragment:block %d:%d",
                    outputFilename, block.get_fragmentNumber(), block.get_blockNumber()));
        }

        _outputFiles.add(_currentOutputFile);
    }

    /**
     * Closing the buffered stream flushes its remaining bytes to disk, which FinishDownload needs
     * when it reads each fragment back by its length. A close failure is only logged.
     */
    private void CloseFragmentFile() {
        if ((null != _currentOutputFile) && _currentOutputFile.exists()) {
            try {
                _outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, String.format("Could not close file %s", _currentOutputFile));
            }
        }
    }

    // Concatenate the fragments into a single package file
    private void FinishDownload() {
        // Each fragment is deleted once it has been copied, so afterwards only the package file
        // remains.
        int file_index = 0;
        boolean packageOutOpen = false;

        String outputFilename = _baseOutputFilename + _context.getString(R.string.application_ext);

        _packageFile = new File(_context.getFilesDir(), outputFilename);
        // Opened in append mode, so bytes are added after anything already in a file of this name.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(_packageFile, true))) {
            packageOutOpen = true;
            for (File fragmentInFilename : _outputFiles) {
                file_index++;
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fragmentInFilename));
                byte[] bytes = new byte[(int) fragmentInFilename.length()];
                inputStream.read(bytes);
                inputStream.close();
                outputStream.write(bytes);
                fragmentInFilename.delete();
            }
            outputStream.flush();
            outputStream.close();

            // Passing false for ownerOnly grants read and execute to all users, not only the app.
            _packageFile.setReadable(true, false);
            _packageFile.setExecutable(true, false);

        } catch (FileNotFoundException e) {
            if (packageOutOpen) {
                throw new IllegalStateException(String.format("Could not open %s for writing", outputFilename), e);
            } else {
                throw new IllegalStateException(String.format("Could not open %s for reading", _outputFiles.get(file_index)), e);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.toString(), e);
        }
    }

    /**
     * Deletes every file in the files directory whose extension, taken from the last '.' in its
     * path, matches the fragment or package extension resource, ignoring case. A file that cannot
     * be deleted is logged and the loop continues.
     */
    public void CleanUpInstallationFiles(Context context) {
        File filesDir = context.getFilesDir();
        File[] filesList = filesDir.listFiles();
        for (File file : filesList) {
            String name = file.getAbsolutePath();
            String ext = name.substring(name.lastIndexOf("."));

            if (((0 == ext.compareToIgnoreCase(context.getString(R.string.fragment_ext))) ||
                    (0 == ext.compareToIgnoreCase(context.getString(R.string.application_ext))))) {
                if (!file.delete()) {
                    Log.w(TAG, "Couldn't delete " + file.toString());
                }
            }
        }
    }

    public void CleanUpInstallationFiles() {
        if (null != _context) {
            CleanUpInstallationFiles(_context);
        }
    }

    private void init_ExpectedBlockNumber() {
        _expectedBlockNumber = 1;
    }

    private void increment_ExpectedBlockNumber() {
        _expectedBlockNumber++;
    }

    private int get_ExpectedBlockNumber() {
        return _expectedBlockNumber;
    }

    private void init_ExpectedFragmentNumber() {
        _expectedFragmentNumber = 1;
    }

    /**
     * Moving to the next fragment restarts its block numbering at 1.
     */
    private void increment_ExpectedFragmentNumber() {
        _expectedFragmentNumber++;
        init_ExpectedBlockNumber();
    }

    private int get_ExpectedFragmentNumber() {
        return _expectedFragmentNumber;
    }

    /**
     * Acts only when the state actually changes, so passing the current state does nothing.
     * Entering UNDERWAY starts a fragment (block 1, fresh CRC), and entering FRAGMENT_COMPLETE
     * advances the fragment counter; other states only store the value.
     */
    private void set_State(int state) {
        boolean stateChanged = get_state() != state;

        if (stateChanged) {
            switch (state) {
                case FWDL_STATE_UNDERWAY:
                    init_ExpectedBlockNumber();
                    _runningCRC = new CRC32();
                    _runningCRC.reset();
                    break;

                case FWDL_STATE_FRAGMENT_COMPLETE:
                    // Ready to receive the next fragment
                    increment_ExpectedFragmentNumber();
                    break;
            }
            _state = state;
        }
    }

    int get_state() {
        return _state;
    }

    String get_stateString() {
        return get_stateString(_state);
    }

    /**
     * Maps a state code to a label for logs; codes without a label fall to the default branch.
     */
    String get_stateString(int state) {
        switch (state) {
            case FWDL_STATE_IDLE:
                return "IDLE";
            case FWDL_STATE_UNDERWAY:
                return "UNDERWAY";
            case FWDL_STATE_FRAGMENT_COMPLETE:
                return "FRAGMENT COMPLETE";
            case FWDL_STATE_WAIT_FOR_FRAGMENT_RETRY:
                return "WAIT FOR FRAGMENT RETRY";
            case FWDL_STATE_DOWNLOAD_COMPLETE:
                return "DOWNLOAD COMPLETE";
            default:
                return "??? " + _state;
        }
    }

    private void set_downloadType(int type) {
        switch (type) {
            case FirmwareDownloadBlock.PROCESSOR_NUM_APK_APPLICATION:
            case FirmwareDownloadBlock.PROCESSOR_NUM_APK_CONTROLLER:
                _downloadType = type;
                break;
            default:
                throw new IllegalArgumentException(String.format("Illegal download type 0x%x specified", type));
        }
    }

    int get_downloadType() {
        return _downloadType;
    }

    boolean is_Idle() {
        return FWDL_STATE_IDLE == _state;
    }

    /**
     * Also true once the whole download is complete, since the final fragment is then complete
     * too.
     */
    boolean is_FragmentComplete() {
        return (FWDL_STATE_FRAGMENT_COMPLETE == _state) || is_DownloadComplete();
    }

    boolean is_DownloadComplete() {
        return FWDL_STATE_DOWNLOAD_COMPLETE == _state;
    }

    /**
     * Null until FinishDownload has run.
     */
    File get_packageFile() {
        return _packageFile;
    }

    /**
     * Changes only the state; files, counters and the fragment stream are left as they are.
     */
    public void set_StateIdle() {
        set_State(FWDL_STATE_IDLE) ;
    }
}

/*
 * Turns microphone input into pitch readings on a background thread. start launches a thread that
 * runs processAudio through run, and the read loop keeps going until stop or a failed read clears
 * the thread field. Each pass shifts 1024 new samples into a 16384-sample window, applies a Hann
 * window and FFT, sharpens each bin's frequency from its phase change since the last pass, and
 * picks up to eight spectral peaks as note indices. It also finds one nearest note with its cents
 * offset, leaves all results in fields and calls the listener's onChordChanged.
 */
package com.branerel.chorddetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.branerel.chordnamefinder.R;

public class PitchDetector implements Runnable {
        // Controller variables
Activity activity;
/**
 * Volatile because the UI thread clears it in stop while the audio thread polls it at the top of
 * each read loop.
 */
protected volatile Thread thread;
protected boolean paused;
private AudioRecord recorder;
private boolean ready =
        true;

        // Settings and audio data
private int audioSource = MediaRecorder.AudioSource.DEFAULT;
protected int sampleRate;
/**
 * When useFilter is false, raw samples go into the window instead of the IIR output, and
 * harmonicCheck switches on the harmonic-sum boosting and stops the scan being cut off above the
 * first peak.
 */
private boolean useFilter = false, reserved1 = false, reserved2 = false, reserved3 = false, harmonicCheck = false;
/**
 * Reference pitch in Hz; it maps to note index 57.
 */
private double tuningFreq = 440;
private int decimation = 1;
protected short[] buffer;
protected double[] timeBuffer;
private double[] filterIn, filterOut;


ChordListener listener;

/**
 * Real and imaginary parts that fft transforms in place.
 */
private class ComplexBuffer{
    double[]real,imag;
    private ComplexBuffer(int n){
        real=new double[n];
        imag=new double[n];
    }
}
private ComplexBuffer fftBuffer;

/**
 * Parallel arrays per detected peak: measured Hz, Hz of the nearest equal-tempered note, and that
 * note's index.
 */
protected class PeakSet{

    double[]freqs,midiFreqs;
    int[]noteIndices;

    protected PeakSet(int n){
         freqs=new double[n];
         midiFreqs=new double[n];
        noteIndices=new int[n];
    }
}


// Pitch variables
protected PeakSet peaks;
protected double binWidth;
/**
 * Number of valid entries in peaks this frame, at most 8.
 */
protected int peakCount;
protected double[] magnitudes;
private double[] prevPhase, peakFreqs, magDelta, harmonicSums2, harmonicSums3, harmonicSums4, harmonicSums5;
protected double detectedFreq,nearestFreq,freqDiff,centsOff;
protected int midiNote;
protected float level;
private long silentFrames;

/**
 * Sizes are tied to the 16384-sample window: 6144 bins are analysed, and the harmonic sum arrays
 * hold 6144 divided by 2, 3, 4 and 5, with 1228 for the last.
 */
protected PitchDetector(Activity activity, ChordListener listener){
        this.activity = activity;
        this.listener = listener;
        timeBuffer = new double[16384];
        filterIn = new double[2];
        filterOut = new double[2];


        fftBuffer = new ComplexBuffer(16384);
        peaks=new PeakSet(8);
        magnitudes = new double[6144];
        prevPhase = new double[6144];
        peakFreqs = new double[6144];
        magDelta = new double[6144];
        harmonicSums2 = new double[3072];
        harmonicSums3 = new double[2048];
        harmonicSums4 = new double[1536];
        harmonicSums5 = new double[1228];




        }

/**
 * Builds a one-button dialog; processAudio posts its calls through runOnUiThread because it runs
 * on the audio thread.
 */
public static void showErrorDialog(Activity activity, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); } });
        builder.create().show();
        }

/**
 * Radix-2 in-place FFT, so the length must be a power of two (16384 here). The input's imaginary
 * part is ignored: it is zeroed during reordering, and every value is scaled by 1/sqrt(n).
 */
private void fft(ComplexBuffer ci){
        int n=ci.real.length,mr,nn,i,j,m,istep;
        double x,sr,si,tr,ti,theta;
        double norm = Math.sqrt(1./n);
        mr = 0;
        nn=n;
        // Bit-reversal reordering, scaled by 1/sqrt(n)
        for (m=0; m<n; m++){
        if (mr >= m) {
        x = ci.real[mr]*norm;
        ci.real[mr] =ci. real[m]*norm;
        ci.imag[mr] = 0;
        ci.real[m] = x;
        ci.imag[m] = 0;
        }
        // Adds one to mr in bit-reversed order, so mr walks the reversed indices; swapping only
        // when mr >= m swaps each pair once.
        for (i=nn/2; (i>=1) && (mr>=i); i/=2)
        mr -= i;
        mr += i;
        }

        // Butterfly stages, where span j doubles each stage and theta = PI/j sets the twiddle
        // angle step.
        for(j=1; j < n; j=istep){
        istep=j+j;
        theta = Math.PI / j;
        for (m=0; m<j; m++){
        x = theta*m;
        sr = Math.cos(x);
        si = Math.sin(x);
        for (i=m; i<n; i+=istep){
        tr = sr*ci.real[i+j] - si*ci.imag[i+j];
        ti = sr*ci.imag[i+j] + si*ci.real[i+j];
        ci.real[i+j] = ci.real[i] - tr;
        ci.imag[i+j] = ci.imag[i] - ti;
        ci.real[i] += tr;
        ci.imag[i] += ti;
        }
        }
        }
        }



private void showInitError() {
        showErrorDialog(activity, R.string.app_name, R.string.error_init);
        }

private void showBufferError() {
        showErrorDialog(activity, R.string.app_name, R.string.error_buffer);
        }

protected void start() {
        thread = new Thread(this, "Audio");
        thread.start();
        }

protected boolean isRunning() {
        if (thread == null) return false;
        else return thread.isAlive();
        }

/**
 * Clearing the field makes the read loop exit; the loop yields until the old thread has finished,
 * so recorder teardown is done before returning.
 */
protected void stop() {
        Thread t = thread;
        thread = null;
        while (t != null) {
        if (t.isAlive()) Thread.yield();
        else t = null;
        }
        }

protected void processAudio(){
        final Resources r = activity.getResources();
        int[] sampleRates = r.getIntArray(R.array.sample_rates);
        int[] divisors = r.getIntArray(R.array.divisors);
        int divisorIndex = 0, minBufferSize = 0, sampleRateIndex = 0, state = 0;
        int n;
        // Tries each resource sample rate in turn. divisorIndex moves in step with
        // sampleRateIndex, so the divisors array pairs index by index with the rates.
        while ((sampleRateIndex < sampleRates.length)) {
        int rate = sampleRates[sampleRateIndex];
        minBufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {

        // Try the next sample rate
        ++divisorIndex;
        ++sampleRateIndex;
        }

        else if (minBufferSize == AudioRecord.ERROR) {
        activity.runOnUiThread(new Runnable() { public void run() {
        showErrorDialog(activity, R.string.app_name, R.string.error_buffer); }
        });
        thread = null;
        return;
        }
        else {
        // Each sample rate has a matching divisor used to decimate the input
        decimation = divisors[divisorIndex];
        // The buffer size in bytes is at least decimation*4096 so that reads of decimation*1024
        // shorts fit.
        recorder = new AudioRecord(audioSource, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, decimation * 4096));
        state = recorder.getState();
        if (state != AudioRecord.STATE_INITIALIZED) {
        recorder.release();
        ++divisorIndex;
        ++sampleRateIndex;
        }
        else {
        sampleRate = rate;
        break;
        }
        }
        }
        // Reached only if the last rate tried did not report ERROR_BAD_VALUE; otherwise the buffer
        // error dialog is shown below.
        if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
        Log.e("chordfinder", ">>>>>> "+state);

            if (state != AudioRecord.STATE_INITIALIZED) {
        activity.runOnUiThread(() -> showInitError());
        recorder.release();
        thread = null;
        }
        else {

        // Hz per FFT bin after decimation; for example a rate of 44100 with decimation 1 gives
        // 44100/16384, about 2.69 Hz.
        binWidth = (double)sampleRate / decimation / timeBuffer.length;

        double peak = 0;
        buffer = new short[decimation * 1024];

        recorder.startRecording();

        while (thread != null) {

            // A read of 0 or an error code ends the loop. Each read yields 1024 kept samples after decimation.
            n = recorder.read(buffer, 0, decimation*1024);
        // A zero or negative result ends recording and stops the thread.
        if (n <= 0) {
        thread = null;
        break;
        }


        // Slides the window left by 1024 so the newest 1024 samples land in slots 15360 to 16383.
        System.arraycopy(timeBuffer, 1024, timeBuffer, 0, 15360);
        double sum = 0;
        for (int i = 0; i < 1024; i++) {

        filterIn[0] = filterIn[1];
        // Every decimation-th sample feeds the IIR stage y = x0 + x1 + 0.9338478249*y_prev, after
        // the input is divided by 30.23332184.
        filterIn[1] = buffer[decimation*i] / 30.23332184;
        filterOut[0] = filterOut[1];
        filterOut[1] = filterIn[0] + filterIn[1] + 0.9338478249 * filterOut[0];
        timeBuffer[i+15360] = useFilter ? filterOut[1] : buffer[decimation*i];
        double d = buffer[decimation*i] / 32768.0;
        sum += d * d;
        }
        // RMS level of the raw block, with samples scaled to the range -1 to 1.
        level=(float)Math.sqrt(sum / 1024.0);

        // Scale by the previous frame's peak, but at least 4096
        double scale = peak < 4096 ? 4096 : peak;
        // Apply windowing
        peak = 0;
        for (int i = 0; i < 16384; i++) {
        if (peak < Math.abs(timeBuffer[i])) peak = Math.abs(timeBuffer[i]);
        // Hann window over the full 16384 samples.
        double window = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / 16384);
        fftBuffer.real[i] = (timeBuffer[i] / scale) * window;
            }

            // The in-place FFT code stores its results in the input buffers
        fft(fftBuffer);

        // Only bins 1 to 6143 are analysed; at 2.69 Hz per bin that reaches about 16.5 kHz.
        for (int i = 1; i < 6144; i++) {
        double real = fftBuffer.real[i], imag = fftBuffer.imag[i];
        magnitudes[i] = Math.hypot(real, imag);
        double phase = Math.atan2(imag, real);
        // With 1024-sample hops in a 16384-sample window, a bin's expected phase advance is
        // PI*i/8; d holds the change beyond that.
        double d = (prevPhase[i] - phase) - Math.PI / 8 * i;
        int k = (int)(d / Math.PI);
        // Rounds k to an even count, so subtracting PI*k wraps d near the range -PI to PI.
        if (k >= 0) k += k & 1;
        else k -= k & 1;
        d -= Math.PI * k;
        // The factor 16 is the overlap, 16384/1024, and it converts the leftover phase into a
        // fraction of a bin added to the bin centre.
        double frequency = i * binWidth + 16.0 * d / (2.0 * Math.PI) * binWidth;
        peakFreqs[i] = frequency;
        prevPhase[i] = phase;
        magDelta[i] = magnitudes[i] - magnitudes[i-1];
        }

        // Find the most likely fundamentals
        if (harmonicCheck) {
        // Each sum averages the magnitudes at bins i*h to i*h+h-1. Adding these to bin i makes a
        // bin stronger when its multiples also carry energy.
        for (int i = 0; i < 3072; i++) {
        harmonicSums2[i] = 0;
        for (int j = 0; j < 2; j++)
        harmonicSums2[i] += magnitudes[i*2+j] / 2;
        }
        for (int i = 0; i < 2048; i++) {
        harmonicSums3[i] = 0;
        for (int j = 0; j < 3; j++)
        harmonicSums3[i] += magnitudes[i*3+j] / 3;
        }
        for (int i = 0; i < 1536; i++) {
        harmonicSums4[i] = 0;
        for (int j = 0; j < 4; j++)
        harmonicSums4[i] += magnitudes[i*4+j] / 4;
        }
        for (int i = 0; i < 1228; i++) {
        harmonicSums5[i] = 0;
        for (int j = 0; j < 5; j++)
        harmonicSums5[i] += magnitudes[i*5+j] / 5;
        }

        for (int i = 1; i < 6144; i++) {
        if (i < 3072) magnitudes[i] += harmonicSums2[i];
        if (i < 2048) magnitudes[i] += harmonicSums3[i];
        if (i < 1536) magnitudes[i] += harmonicSums4[i];
        if (i < 1228) magnitudes[i] += harmonicSums5[i];
        // magDelta is rebuilt because the boosted magnitudes change where the local maxima are.
        magDelta[i] = magnitudes[i] - magnitudes[i-1];
        }

        }

        // Find the magnitude peak
        peakCount = 0;
        // n is the scan limit and may shrink during the scan; 6143 keeps magDelta[i+1] inside the
        // array.
        n = 6143;
        double maxMagnitude = 0;
        for (int i = 1; i < n; i++) {
        if (magnitudes[i] > maxMagnitude) {
        maxMagnitude = magnitudes[i];
        nearestFreq = peakFreqs[i];
        }
        /*
              We look for local peaks above 0.5 and above a quarter of the
              largest magnitude so far. Without the harmonic check, we stop
              looking above the second harmonic of the first note found.
            */
        if (!paused && peakCount < 8) {
        // A peak must exceed 0.5 and a quarter of the largest value so far, with the magnitude
        // rising into bin i and falling after it.
        if ((magnitudes[i] > .5) && (magnitudes[i] > maxMagnitude / 4) && (magDelta[i] > 0) && (magDelta[i+1] < 0)) {
        peaks.freqs[peakCount] = peakFreqs[i];
        // Semitones from the reference pitch. For example 261.63 Hz gives j = -9, so the note
        // index is 48 and midiFreqs holds 440*2^(-9/12), about 261.63.
        double j = -12 * Log2Util.log2(tuningFreq / peakFreqs[i]);
        peaks.midiFreqs[peakCount] = tuningFreq * Math.pow(2, Math.round(j) / 12.0);
        peaks.noteIndices[peakCount] = (int)(Math.round(j) + 57);
        // Peaks below index 0 are clamped, and peakCount does not grow, so the next peak
        // overwrites that slot.
        if (peaks.noteIndices[peakCount] < 0) peaks.noteIndices[peakCount] = 0;
        else {
        if (!harmonicCheck) {
        int test = i*2;
        // Without the harmonic check, the scan stops below twice the first accepted bin; a first
        // peak at bin 100 sets n to 199.
        if (n > test) n = test - 1;
        }
        peakCount++;
        }
        }
        }
        }

        // If the machine is confident enough, calculate the overall fundamental.
        boolean validFreq = false;
        if (maxMagnitude > .5) {
        // The overall note is taken from the first accepted peak unless harmonic sums were used to
        // pick the strongest bin.
        if (!harmonicCheck) nearestFreq = peaks.freqs[0];
        double d = -12 * Log2Util.log2(tuningFreq / nearestFreq);
        if (Double.isNaN(d)) {
        // A NaN result skips to the next read, and silentFrames is not incremented for that pass.
        continue;
        }
        d = Math.round(d);
        detectedFreq = tuningFreq * Math.pow(2, d / 12.0);
        midiNote = 57 + (int)Math.round(d);
        if (midiNote < 0) {
        midiNote = 0;
        }
        else {
        validFreq = true;
        }
        // d is reused as the smallest distance in Hz, starting at 1000, while choosing the peak
        // nearest the rounded note.
        d = 1e3;
        for (int i = 0; i < peakCount; i++) {
        if (Math.abs(peaks.freqs[i] - detectedFreq) < d) {
        d = Math.abs(peaks.freqs[i] - detectedFreq);
        nearestFreq = peaks.freqs[i];
        }
        }

        Log.e("xx",detectedFreq+" - "+nearestFreq);
        centsOff=(-12 * Log2Util.log2(detectedFreq / nearestFreq)) * 100;
        if (Double.isNaN(centsOff)) {
        centsOff=0;
        validFreq = false;
        }
        // An offset over half a semitone in either direction counts as no valid note.
        if(Math.abs(centsOff)>50){
        centsOff=0;
        validFreq=false;
        }
            freqDiff = nearestFreq - detectedFreq;


        }


        if(validFreq) {
        if(!paused)
        listener.onChordChanged();
        silentFrames=0;
        }else{

        // Readings are cleared and the listener notified only after more than 24 passes in a row
        // without a valid note, and not while paused.
        if(!paused&&silentFrames > 24) {  // After too many frames without a valid pitch, reset the readings
        centsOff = freqDiff = detectedFreq = nearestFreq = 0;

        peakCount = 0;
        midiNote = 0;
        listener.onChordChanged();

        }
        }
        // This runs after a valid frame too, so a valid frame leaves the count at 1, not 0.
        silentFrames++;

        }
        // Runs after the loop ends, whether from stop or a failed read.
        if (recorder != null) {
        recorder.stop();
        recorder.release();
        }
        }
        }
        else {
        activity.runOnUiThread(() -> showBufferError());
        thread = null;
        }
        }

        /**
         * The thread's entry point; all capture and analysis run here.
         */
        @Override
public void run() { processAudio(); }

}

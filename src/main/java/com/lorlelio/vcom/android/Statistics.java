/*
 * Shows live audio throughput and packet-loss figures for the logged-in client, refreshed about
 * once a second. onResume takes the client's ClientStatistics, binds the text views, resets the
 * per-direction baselines and posts updateTimeTask after 250 ms. The task then reposts itself
 * every 1000 ms until onStop or the next onResume removes it. Each tick turns the ever-growing
 * cumulative counters into per-tick deltas against static baselines. The two packet-loss paths
 * also keep 60-slot ring buffers with running sums for the last-minute figure.
 */
package com.lorlelio.vcom.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.common.ClientStatistics;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Statistics extends Activity {
    /**
     * One slot per tick, so at the 1000 ms period the ring buffers and their running sums cover
     * roughly the last minute.
     */
    private static final int NUM_PACKETS_LAST_MINUTE = 60;
    /**
     * All tracking state is static, so baselines, flags and the 60-slot windows belong to the
     * process rather than to one Activity instance. Each resume clears the baselines and flags, so
     * the first tick after it only records the current cumulative values.
     */
    private static boolean m_bFirstReceiveAudioDataUpdate = true;
    private static boolean m_bFirstSendAudioDataUpdate = true;
    private static int m_iReceiveSecondIndex = 0;
    private static int m_iSendSecondIndex = 0;
    private static int m_uiLastCumulativeBytesAfterDecoding = 0;
    private static int m_uiLastCumulativeBytesAfterEncoding = 0;
    private static int m_uiLastCumulativeBytesAfterProcessing = 0;
    private static int m_uiLastCumulativeBytesBeforeDecoding = 0;
    private static int m_uiLastCumulativeBytesBeforeEncoding = 0;
    private static int m_uiLastCumulativeBytesBeforeProcessing = 0;
    private static int m_uiLastReceiveCumulativePacketsLost = 0;
    private static int m_uiLastReceiveCumulativePacketsReceived = 0;
    private static int m_uiLastSendCumulativePacketsLost = 0;
    private static int m_uiLastSendCumulativePacketsReceived = 0;
    private static int m_uiReceiveCumulativePacketsLostLastMinute = 0;
    private static int m_uiReceiveCumulativePacketsReceivedLastMinute = 0;
    private static int m_uiSendCumulativePacketsLostLastMinute = 0;
    private static int m_uiSendCumulativePacketsReceivedLastMinute = 0;
    private static int[] m_uiReceivePacketsLostLastMinute = new int[NUM_PACKETS_LAST_MINUTE];
    private static int[] m_uiReceivePacketsReceivedLastMinute = new int[NUM_PACKETS_LAST_MINUTE];
    private static int[] m_uiSendPacketsReceivedLastMinute = new int[NUM_PACKETS_LAST_MINUTE];
    private static int[] m_uiSendPacketsLostLastMinute = new int[NUM_PACKETS_LAST_MINUTE];

    /**
     * Set on every onResume from the client; the task reads all of its counters from here, and the
     * task is only posted when this is non-null.
     */
    protected ClientStatistics clientStatistics;
    /**
     * Created while the framework constructs the Activity on the main thread, so the posted task
     * runs there and may update the text views directly.
     */
    private Handler handler = new Handler();
    private TextView textViewClientName;
    private TextView textViewReceiveAudioAfterDecoding;
    private TextView textViewReceiveAudioAfterResampling;
    private TextView textViewReceiveAudioBeforeDecoding;
    private TextView textViewReceivePacketLossLastMinute;
    private TextView textViewReceivePacketLossLastSecond;
    private TextView textViewReceivePacketLossSinceLogin;
    private TextView textViewSendAudioAfterEncoding;
    private TextView textViewSendAudioAfterResampling;
    private TextView textViewSendAudioBeforeResampling;
    private TextView textViewSendPacketLossLastMinute;
    private TextView textViewSendPacketLossLastSecond;
    private TextView textViewSendPacketLossSinceLogin;
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduling first keeps the ticks about 1000 ms apart and keeps them coming until
            // removeCallbacks stops them.
            handler.postDelayed(this, 1000);
            // Receive counters at three pipeline stages, all cumulative byte totals.
            updateReceiveAudioData(clientStatistics.getUiCumulativeReceiveBytesBeforeDecoding(),
                    clientStatistics.getUiCumulativeReceiveBytesAfterDecoding(),
                    clientStatistics.getUiCumulativeReceiveBytesAfterResampling());
            updateSendAudioData(clientStatistics.getUiCumulativeSendBytesBeforeResampling(),
                    clientStatistics.getUiCumulativeSendBytesBeforeEncoding(),
                    clientStatistics.getUiCumulativeSendBytesAfterEncoding());
            // Packet totals seen on the receive side feed the receive loss figures.
            updateReceiveAudioPacketLoss(clientStatistics.getUiCumulativePacketsReceived(),
                    clientStatistics.getUiCumulativeReceivePacketsLost());
            // These totals feed the send-direction loss figures rather than the receive ones.
            updateSendAudioPacketLoss(clientStatistics.getUiServerCumulativePacketsReceived(),
                    clientStatistics.getUiServerCumulativePacketsLost());
        }

        // Turns the three cumulative receive byte counts into kbit/s for one tick. Example:
        // baseline 100000 and current 104000 give a delta of 4000 bytes, shown as 8 * 4000 / 1000
        // = 32.000.
        private void updateReceiveAudioData(int iSampleBytesBeforeDecoding, int iSampleBytesAfterDecoding,
                                            int iSampleBytesAfterResampling) {
            int iSampleBytesAfterResamplingPerSecond;
            int iSampleBytesBeforeDecodingPerSecond;
            int iSampleBytesAfterDecodingPerSecond;
            // A previous total of zero counts as "no baseline yet", so the delta for this tick is
            // 0 rather than the whole cumulative count. The same rule applies to every counter: a
            // counter still at zero never produces a delta. Lost counts take the received
            // baseline of their direction instead, since zero lost is a baseline too.
            if (m_uiLastCumulativeBytesBeforeDecoding > 0)
                iSampleBytesBeforeDecodingPerSecond = iSampleBytesBeforeDecoding - m_uiLastCumulativeBytesBeforeDecoding;
            else
                iSampleBytesBeforeDecodingPerSecond = 0;
            if (m_uiLastCumulativeBytesAfterDecoding > 0)
                iSampleBytesAfterDecodingPerSecond = iSampleBytesAfterDecoding - m_uiLastCumulativeBytesAfterDecoding;
            else
                iSampleBytesAfterDecodingPerSecond = 0;
            // This baseline holds the after-resampling receive counter.
            if (m_uiLastCumulativeBytesAfterProcessing > 0)
                iSampleBytesAfterResamplingPerSecond = iSampleBytesAfterResampling - m_uiLastCumulativeBytesAfterProcessing;
            else
                iSampleBytesAfterResamplingPerSecond = 0;
            // Baselines are stored on every tick, the first one included, so the second tick
            // already has something to subtract from.
            m_uiLastCumulativeBytesBeforeDecoding = iSampleBytesBeforeDecoding;
            m_uiLastCumulativeBytesAfterDecoding = iSampleBytesAfterDecoding;
            m_uiLastCumulativeBytesAfterProcessing = iSampleBytesAfterResampling;
            // The first tick after a resume only records baselines and leaves the text views
            // untouched, since no interval has passed yet to measure against.
            if (!m_bFirstReceiveAudioDataUpdate) {
                textViewReceiveAudioBeforeDecoding.setText(String.format("%6.3f",
                      Double.valueOf(8 * iSampleBytesBeforeDecodingPerSecond / 1000.0)));
                textViewReceiveAudioAfterDecoding.setText(String.format("%6.3f",
                      Double.valueOf(8 * iSampleBytesAfterDecodingPerSecond / 1000.0)));
                textViewReceiveAudioAfterResampling.setText(String.format("%6.3f",
                      Double.valueOf(8 * iSampleBytesAfterResamplingPerSecond / 1000.0)));
            } else {
                m_bFirstReceiveAudioDataUpdate = false;
            }
        }

        // Mirrors the receive-side computation for the three send stages.
        private void updateSendAudioData(int iSampleBytesBeforeResampling, int iSampleBytesBeforeEncoding,
                                         int iSampleBytesAfterEncoding) {
            int iSampleBytesBeforeEncodingPerSecond;
            int iSampleBytesAfterEncodingPerSecond;
            int iSampleBytesBeforeResamplingPerSecond;
            if (m_uiLastCumulativeBytesBeforeProcessing > 0)
                iSampleBytesBeforeResamplingPerSecond = iSampleBytesBeforeResampling - m_uiLastCumulativeBytesBeforeProcessing;
            else
                iSampleBytesBeforeResamplingPerSecond = 0;
            if (m_uiLastCumulativeBytesBeforeEncoding > 0)
                iSampleBytesBeforeEncodingPerSecond = iSampleBytesBeforeEncoding - m_uiLastCumulativeBytesBeforeEncoding;
            else
                iSampleBytesBeforeEncodingPerSecond = 0;
            if (m_uiLastCumulativeBytesAfterEncoding > 0)
                iSampleBytesAfterEncodingPerSecond = iSampleBytesAfterEncoding - m_uiLastCumulativeBytesAfterEncoding;
            else
                iSampleBytesAfterEncodingPerSecond = 0;
            // This baseline holds the before-resampling send counter.
            m_uiLastCumulativeBytesBeforeProcessing = iSampleBytesBeforeResampling;
            m_uiLastCumulativeBytesBeforeEncoding = iSampleBytesBeforeEncoding;
            m_uiLastCumulativeBytesAfterEncoding = iSampleBytesAfterEncoding;
            if (!m_bFirstSendAudioDataUpdate) {
                textViewSendAudioBeforeResampling.setText(String.format("%6.3f",
                        Double.valueOf(8 * iSampleBytesBeforeResamplingPerSecond / 1000.0)));
                // The after-resampling view shows the rate of the before-encoding counter.
                textViewSendAudioAfterResampling.setText(String.format("%6.3f",
                        Double.valueOf(8 * iSampleBytesBeforeEncodingPerSecond / 1000.0)));
                textViewSendAudioAfterEncoding.setText(String.format("%6.3f",
                        Double.valueOf(8 * iSampleBytesAfterEncodingPerSecond / 1000.0)));
            } else {
                m_bFirstSendAudioDataUpdate = false;
            }
        }

        // Computes receive loss as lost / (received + lost) * 100 over three spans: the last tick,
        // the ring-buffer window and all cumulative totals.
        private void updateReceiveAudioPacketLoss(int uiPacketsReceived, int uiPacketsLost) {
            int uiLastSecondPacketsLost;
            int uiLastSecondPacketsReceived;
            double fPrctPacketLostLastSecond;
            double fPrctPacketLostLastMinute;
            double fPrctPacketLostSinceLogin;

            if (m_uiLastReceiveCumulativePacketsReceived > 0)
                uiLastSecondPacketsReceived = uiPacketsReceived - m_uiLastReceiveCumulativePacketsReceived;
            else
                uiLastSecondPacketsReceived = 0;
            if (m_uiLastReceiveCumulativePacketsReceived > 0)
                uiLastSecondPacketsLost = uiPacketsLost - m_uiLastReceiveCumulativePacketsLost;
            else
                uiLastSecondPacketsLost = 0;
            m_uiLastReceiveCumulativePacketsReceived = uiPacketsReceived;
            m_uiLastReceiveCumulativePacketsLost = uiPacketsLost;

            // Ring-buffer update. The slot at the index holds the value from 60 ticks ago, so its
            // old value is taken out of the running sum, the new delta is stored and added back.
            // The sum then always equals the total of all 60 slots without re-adding them.
            // Example: sum 500, old slot 8, new delta 10 gives 502. A resume does not clear these
            // slots, so earlier ticks can remain in the window.
            m_uiReceiveCumulativePacketsReceivedLastMinute -= m_uiReceivePacketsReceivedLastMinute[m_iReceiveSecondIndex];
            m_uiReceiveCumulativePacketsLostLastMinute -= m_uiReceivePacketsLostLastMinute[m_iReceiveSecondIndex];
            m_uiReceivePacketsReceivedLastMinute[m_iReceiveSecondIndex] = uiLastSecondPacketsReceived;
            m_uiReceivePacketsLostLastMinute[m_iReceiveSecondIndex] = uiLastSecondPacketsLost;
            m_uiReceiveCumulativePacketsReceivedLastMinute += m_uiReceivePacketsReceivedLastMinute[m_iReceiveSecondIndex];
            m_uiReceiveCumulativePacketsLostLastMinute += m_uiReceivePacketsLostLastMinute[m_iReceiveSecondIndex];
            // Wraps 59 back to 0 so the index stays within the 60-slot array.
            m_iReceiveSecondIndex++;
            if (m_iReceiveSecondIndex >= NUM_PACKETS_LAST_MINUTE)
                m_iReceiveSecondIndex = 0;

            // Gated on received packets, so a tick with losses but nothing received shows 0.0.
            // Example: 95 received and 5 lost give 5 / 100 * 100 = 5.0.
            if (uiLastSecondPacketsReceived > 0)
                fPrctPacketLostLastSecond = (double) uiLastSecondPacketsLost /
                                            (uiLastSecondPacketsReceived + uiLastSecondPacketsLost) * 100.0;
            else
                fPrctPacketLostLastSecond = 0.0;
            if (m_uiReceiveCumulativePacketsReceivedLastMinute > 0)
                fPrctPacketLostLastMinute = (double) m_uiReceiveCumulativePacketsLostLastMinute /
                                            (m_uiReceiveCumulativePacketsReceivedLastMinute +
                                             m_uiReceiveCumulativePacketsLostLastMinute) * 100.0;
            else
                fPrctPacketLostLastMinute = 0.0;
            // Uses the raw cumulative totals, which a resume does not reset.
            if (uiPacketsReceived > 0)
                fPrctPacketLostSinceLogin = (double) uiPacketsLost / (uiPacketsReceived + uiPacketsLost) * 100.0;
            else
                fPrctPacketLostSinceLogin = 0.0;
            // "%2.1f" shows one decimal place, e.g. 5.0 or 12.3.
            textViewReceivePacketLossLastSecond.setText(
                    String.format("%2.1f", Double.valueOf(fPrctPacketLostLastSecond)));
            textViewReceivePacketLossLastMinute.setText(
                    String.format("%2.1f", Double.valueOf(fPrctPacketLostLastMinute)));
            textViewReceivePacketLossSinceLogin.setText(
                    String.format("%2.1f", Double.valueOf(fPrctPacketLostSinceLogin)));
        }

        // Same computation as the receive path, with its own baselines, index and ring buffers for
        // the send direction.
        private void updateSendAudioPacketLoss(int uiPacketsReceived, int uiPacketsLost) {
            int uiLastSecondPacketsLost;
            int uiLastSecondPacketsReceived;
            double fPrctPacketLostLastSecond;
            double fPrctPacketLostLastMinute;
            double fPrctPacketLostSinceLogin;

            if (m_uiLastSendCumulativePacketsReceived > 0)
                uiLastSecondPacketsReceived = uiPacketsReceived - m_uiLastSendCumulativePacketsReceived;
            else
                uiLastSecondPacketsReceived = 0;
            if (m_uiLastSendCumulativePacketsReceived > 0)
                uiLastSecondPacketsLost = uiPacketsLost - m_uiLastSendCumulativePacketsLost;
            else
                uiLastSecondPacketsLost = 0;
            m_uiLastSendCumulativePacketsReceived = uiPacketsReceived;
            m_uiLastSendCumulativePacketsLost = uiPacketsLost;

            m_uiSendCumulativePacketsReceivedLastMinute -= m_uiSendPacketsReceivedLastMinute[m_iSendSecondIndex];
            m_uiSendCumulativePacketsLostLastMinute -= m_uiSendPacketsLostLastMinute[m_iSendSecondIndex];
            m_uiSendPacketsReceivedLastMinute[m_iSendSecondIndex] = uiLastSecondPacketsReceived;
            m_uiSendPacketsLostLastMinute[m_iSendSecondIndex] = uiLastSecondPacketsLost;
            m_uiSendCumulativePacketsReceivedLastMinute += m_uiSendPacketsReceivedLastMinute[m_iSendSecondIndex];
            m_uiSendCumulativePacketsLostLastMinute += m_uiSendPacketsLostLastMinute[m_iSendSecondIndex];
            m_iSendSecondIndex++;
            if (m_iSendSecondIndex >= NUM_PACKETS_LAST_MINUTE)
                m_iSendSecondIndex = 0;

            if (uiLastSecondPacketsReceived > 0)
                fPrctPacketLostLastSecond = (double) uiLastSecondPacketsLost /
                                            (uiLastSecondPacketsReceived + uiLastSecondPacketsLost) * 100.0;
            else
                fPrctPacketLostLastSecond = 0.0;
            if (m_uiSendCumulativePacketsReceivedLastMinute > 0)
                fPrctPacketLostLastMinute = (double) m_uiSendCumulativePacketsLostLastMinute /
                                            (m_uiSendCumulativePacketsReceivedLastMinute +
                                             m_uiSendCumulativePacketsLostLastMinute) * 100.0;
            else
                fPrctPacketLostLastMinute = 0.0;
            if (uiPacketsReceived > 0)
                fPrctPacketLostSinceLogin = (double) uiPacketsLost / (uiPacketsReceived + uiPacketsLost) * 100.0;
            else
                fPrctPacketLostSinceLogin = 0.0;
            textViewSendPacketLossLastSecond.setText(
                    String.format("%2.1f", Double.valueOf(fPrctPacketLostLastSecond)));
            textViewSendPacketLossLastMinute.setText(
                    String.format("%2.1f", Double.valueOf(fPrctPacketLostLastMinute)));
            textViewSendPacketLossSinceLogin.setText(
                    String.format("%2.1f", Double.valueOf(fPrctPacketLostSinceLogin)));
        }

        // Samples the first line of /proc/stat twice, 360 ms apart, and returns the busy share of
        // CPU time between the samples as a fraction from 0 to 1.
        private float getCpuUsage() {
            long lTotalTime1;
            long lTotalTime2;
            long lIdleTime1;
            long lIdleTime2;
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
                // The line starts with "cpu" and two spaces, so splitting on one space leaves an
                // empty token at index 1. User time is therefore toks[2] and idle time is toks[5].
                String[] toks = reader.readLine().split(" ");
    
                lIdleTime1 = Long.parseLong(toks[5]);
                // Busy time is user, nice, system, iowait, irq and softirq; idle is kept apart as
                // the other part of the denominator.
                lTotalTime1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                                     + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
    
                try {
                    // Blocks the calling thread for the whole interval between the two samples.
                    Thread.sleep(360);
                } catch (Exception e) {}
    
                // Rewinding lets the same open file be read again to get the fresh counters.
                reader.seek(0);
                String load = reader.readLine();
                reader.close();
    
                toks = load.split(" ");
    
                lIdleTime2 = Long.parseLong(toks[5]);
                lTotalTime2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                                     + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
    
            } catch (IOException ex) {
                ex.printStackTrace();
                // Any read failure yields 0 instead of a ratio.
                return 0;
            }
    
            // Busy delta divided by busy-plus-idle delta. Example: 30 busy and 70 idle jiffies
            // give 30 / 100 = 0.3.
            return (float) (lTotalTime2 - lTotalTime1) / ((lTotalTime2 + lIdleTime2) - (lTotalTime1 + lIdleTime1));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; views are looked up in onResume, after the statistics
        // object is known.
        setContentView(R.layout.statistics);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidClient androidClient = Login.getAndroidClient();
        clientStatistics = androidClient.getClientStatistics();
        // Without statistics the views are left unbound and no task is posted, so the screen keeps
        // the layout's default text.
        if (clientStatistics == null)
            return;

        textViewClientName = (TextView) findViewById(R.id.textViewClientName);
        textViewReceiveAudioAfterDecoding =
                (TextView) findViewById(R.id.textViewReceiveAudioAfterDecoding);
        textViewReceiveAudioAfterResampling =
                (TextView) findViewById(R.id.textViewReceiveAudioAfterResampling);
        textViewReceiveAudioBeforeDecoding =
                (TextView) findViewById(R.id.textViewReceiveAudioBeforeDecoding);
        textViewSendAudioAfterEncoding =
                (TextView) findViewById(R.id.textViewSendAudioAfterEncoding);
        textViewSendAudioAfterResampling =
                (TextView) findViewById(R.id.textViewSendAudioAfterResampling);
        textViewSendAudioBeforeResampling =
                (TextView) findViewById(R.id.textViewSendAudioBeforeResampling);
        textViewReceivePacketLossLastMinute =
                (TextView) findViewById(R.id.textViewReceivePacketLossLastMinute);
        textViewReceivePacketLossLastSecond =
                (TextView) findViewById(R.id.textViewReceivePacketLossLastSecond);
        textViewReceivePacketLossSinceLogin =
                (TextView) findViewById(R.id.textViewReceivePacketLossSinceLogin);
        textViewSendPacketLossLastMinute =
                (TextView) findViewById(R.id.textViewSendPacketLossLastMinute);
        textViewSendPacketLossLastSecond =
                (TextView) findViewById(R.id.textViewSendPacketLossLastSecond);
        textViewSendPacketLossSinceLogin =
                (TextView) findViewById(R.id.textViewSendPacketLossSinceLogin);
        // Uses the listen label, falling back to the talk label when that is null or blank.
        String strClientName = androidClient.getListenLabelDescription();
        if (strClientName == null || strClientName.trim().length() == 0)
            strClientName = androidClient.getTalkLabelDescription();
        textViewClientName.setText(strClientName);

        // The baselines start over, so time away from the screen or a new login is not measured.
        m_bFirstReceiveAudioDataUpdate = m_bFirstSendAudioDataUpdate = true;
        m_uiLastCumulativeBytesBeforeDecoding = m_uiLastCumulativeBytesAfterDecoding = m_uiLastCumulativeBytesAfterProcessing = 0;
        m_uiLastCumulativeBytesBeforeProcessing = m_uiLastCumulativeBytesBeforeEncoding = m_uiLastCumulativeBytesAfterEncoding = 0;
        m_uiLastReceiveCumulativePacketsReceived = m_uiLastSendCumulativePacketsReceived = 0;
        // Removing before posting keeps a single copy of the task, even when onResume runs again
        // without an onStop in between. The first tick comes after 250 ms and only records
        // baselines.
        handler.removeCallbacks(updateTimeTask);
        handler.postDelayed(updateTimeTask, 250);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ticks keep running through onPause and stop only here or at the removal in onResume.
        handler.removeCallbacks(updateTimeTask);
    }
}

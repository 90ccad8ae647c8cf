/*
 * Callback that receives progress reports as a percent value and a kbps value.
 */
package SeldaLor;

interface ProgressListener {
    void onProgress(long percent, int kbps);
}

/*
 * Enum of the four causes that can start a rule download.
 */
package au.com.melmeren.point.net.engine;

/**
 * Why a rule download starts: the download interval, a sync rule, leaving the page, a retry.
 */
enum RuleDownloadReason {
    RDI, SYNC, PAGING, RETRY
}

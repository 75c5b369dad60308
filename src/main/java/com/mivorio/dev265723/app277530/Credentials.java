package com.mivorio.dev265723.app277530;

/**
 * Log-in details a StreamSource may be given for a feed.
 */
final class Credentials {
}

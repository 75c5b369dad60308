/*
 * Result holder for one fetch: the stream title and station name, both empty by default.
 */
package com.mivorio.dev265723.app277530;

final class StreamMetadata
{
    public String title = "";
    public String station = "";
}

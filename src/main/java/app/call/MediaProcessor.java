/*
 * Maps one MediaFrame to another, so frame transformations can be plugged in.
 */
package app.call;

import io.dyte.core.media.MediaFrame;

public interface MediaProcessor {
    MediaFrame process(MediaFrame frame);
}

/*
 * Maps a Completion to another Completion through a backend's wrap method.
 */
package backends;

import runtime.Completion;

public interface Backend {
    Completion wrap(Completion completion);
}

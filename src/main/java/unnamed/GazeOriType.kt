/*
 * Names the four screen corners a gaze trigger can watch.
 */
package unnamed

enum class GazeOriType {
    Left_Up, Right_up, Left_Down, Right_Down
}

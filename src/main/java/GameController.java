/**
 * Type of GameCanvas.controller, which nothing uses.
 */
public class GameController {
}

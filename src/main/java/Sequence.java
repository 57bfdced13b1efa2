/*
 * Type of GameScreen's mainSequence, currentSequence and nextSequence fields. Nothing creates a
 * Sequence or reads one, so the class has no members.
 */
final class Sequence {
}

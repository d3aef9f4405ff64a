final class Sequence {}

package room

/** Hears the room API. */
interface RoomApiListener

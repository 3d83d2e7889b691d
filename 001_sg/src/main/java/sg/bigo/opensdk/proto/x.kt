package sg.bigo.opensdk.proto

/**
 * The marshallable bound of the report caches.
 */
typealias x = Marshallable

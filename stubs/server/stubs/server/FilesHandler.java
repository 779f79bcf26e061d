/*
 * Part of the stand-in server (see StandInServer): the app maker's file hosts, GET only. Serves ServerStore.files by
 * path: synced and library media (https://media-storage.example/media/<name>, https://media-store.example/media/...,
 * put there by MediaHandler), the font list and fonts (https://storage.example/fonts/FontList.txt,
 * https://blobstore.example/fonts/<name>), paid deck files. Unknown paths are 404.
 */
package stubs.server;

public class FilesHandler extends ServiceHandler {

    public FilesHandler(ServerStore store) {
        super(store);
    }

    @Override
    protected Reply serve(Call call) {
        byte[] data = call.method.equals("GET") ? store.files.get(call.path) : null;
        return data == null ? Reply.notFound() : Reply.bytes(data);
    }
}

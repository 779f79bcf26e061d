/*
 * Starts the stand-in server with every service the app's requests reach (see StandInServer). Used by the tests
 * and by the start command; `main` runs it alone on the port given (default 8089) until stopped.
 */
package stubs.server;

import java.io.IOException;

public class StandIns {

    /** Starts every stand-in on the port (0 = any free port) and returns the running server. */
    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        // One line per service: server.serve("<host the app names>", new <Service>Handler(...));
        // The app maker's own services, on one fresh in-memory store (ServerStore.current).
        ServerStore store = ServerStore.reset();
        AccountsHandler accounts = new AccountsHandler(store);
        MediaHandler media = new MediaHandler(store);
        MiscHandler misc = new MiscHandler(store);
        HostRouter appServer = new HostRouter().on("/api/Users", accounts).on("/api/Decks", new SyncHandler(store))
                .on("/api/Media", media).on("/api/MediaUpload", media).on("/api/Misc", misc).on("/api/Log", misc)
                .on("/api/QuizResult", misc).on("/api/ImageSearch", misc).on("/api/Student", new StudentHandler(store));
        server.serve("cards-api.example", appServer);
        server.serve("lang-api.example", appServer);
        server.serve("learn-api.example", appServer);
        server.serve("vocab-service.example", new HostRouter().on("/api/Vocab", new VocabHandler(store)).on("/api/Users", accounts));
        LibraryHandler library = new LibraryHandler(store);
        server.serve("api-host.example", new HostRouter().on("/api/Library", library).on("/api/LibUser", library)
                .on("/api/Feedback", new FeedbackHandler(store)));
        server.serve("langhost.example", new HostRouter().on("/api/Translate", new TranslateHandler(store)));
        server.serve("vendor.example", new TtsLogHandler(store));
        server.serve("server.example", new PrivateDecksHandler(store));
        PaidDecksHandler paid = new PaidDecksHandler(store);
        server.serve("flashcards-server.example", paid);
        server.serve("paid-decks.example", paid);
        server.serve("service.example", paid);
        FilesHandler files = new FilesHandler(store);
        server.serve("media-storage.example", files);
        server.serve("media-store.example", files);
        server.serve("storage.example", files);
        server.serve("blobstore.example", files);
        // Third parties; their data lives in static stores (tests fill them through static methods), emptied here.
        DropboxHandler.reset(); GraphHandler.reset(); GoogleDriveHandler.reset(); QuizletHandler.reset(); CramHandler.reset();
        server.serve("api.dropboxapi.com", new DropboxHandler());
        server.serve("content.dropboxapi.com", new DropboxHandler());
        server.serve("graph.microsoft.com", new GraphHandler());
        server.serve("www.googleapis.com/drive", new GoogleDriveHandler());
        server.serve("www.googleapis.com/upload/drive", new GoogleDriveHandler());
        server.serve("www.googleapis.com/language/translate", new GoogleTranslateHandler());
        server.serve("api.quizlet.com", new QuizletHandler());
        server.serve("o.quizlet.com", new QuizletHandler());
        server.serve("api.cram.com", new CramHandler());
        server.serve("wordnetweb.princeton.edu", new WordNetHandler());
        server.serve("api.ispeech.org", new ISpeechHandler());
        return server;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(server.start());
        Thread.currentThread().join();
    }
}

// Stand-in for the Firebase Realtime Database reference (not served here): a path into the
// in-memory tree of FirebaseDatabase. Writes complete at once.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.nextPushKey());
    }

    public String getKey() {
        return FirebaseDatabase.lastOf(path);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, FirebaseDatabase.toStored(value));
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> children) {
        database.update(path, children);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // Calls back at once on the caller's thread, while the real reference delivers the
        // snapshot later, on the main thread.
        listener.onDataChange(new DataSnapshot(getKey(), database.valueAt(path)));
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }
}

/*
 * Fills each guestbook list from its entries feed (data-src), page 0 first: one item an entry with
 * its name, message and time in the page's language (data-lang), a button with the data-more text
 * that appends the next page while the feed says there is more, the data-empty text when there
 * are no entries and the data-unavailable text when the feed answers 503 or cannot be read. Names
 * and messages go in as text, never as HTML. Each widget brings this script, so a list that is
 * already filled is left alone.
 */
(function () {
    'use strict';

    function text(list, className, value) {
        var li = document.createElement('li');
        li.className = className;
        li.textContent = value;
        list.appendChild(li);
    }

    function entry(list, e) {
        var li = document.createElement('li');
        var name = document.createElement('strong');
        var time = document.createElement('time');
        var message = document.createElement('p');
        name.textContent = e.name;
        time.setAttribute('datetime', e.at);
        time.textContent = new Date(e.at).toLocaleString(list.getAttribute('data-lang'));
        message.textContent = e.message;
        li.appendChild(name);
        li.appendChild(document.createTextNode(' '));
        li.appendChild(time);
        li.appendChild(message);
        list.appendChild(li);
    }

    function load(list, button, page) {
        var xhr = new XMLHttpRequest();
        var failed = function () {
            button.hidden = true;
            text(list, 'rw-guestbook-state', list.getAttribute('data-unavailable'));
        };
        xhr.open('GET', list.getAttribute('data-src') + '?page=' + page);
        xhr.setRequestHeader('Accept', 'application/json');
        xhr.onerror = failed;
        xhr.onload = function () {
            var data;
            try {
                data = JSON.parse(xhr.responseText);
            } catch (unreadable) {
                data = null;
            }
            if (xhr.status !== 200 || !data || !data.available) {
                failed();
                return;
            }
            if (page === 0 && data.entries.length === 0) {
                text(list, 'rw-guestbook-state', list.getAttribute('data-empty'));
            }
            data.entries.forEach(function (e) {
                entry(list, e);
            });
            button.hidden = !data.more;
            button.onclick = function () {
                button.hidden = true;
                load(list, button, page + 1);
            };
        };
        xhr.send();
    }

    var lists = document.querySelectorAll('ol.rw-guestbook-list');
    for (var i = 0; i < lists.length; i++) {
        var list = lists[i];
        if (list.hasAttribute('data-filled')) {
            continue;
        }
        list.setAttribute('data-filled', '');
        var button = document.createElement('button');
        button.type = 'button';
        button.className = 'rw-guestbook-more';
        button.textContent = list.getAttribute('data-more');
        button.hidden = true;
        list.parentNode.insertBefore(button, list.nextSibling);
        load(list, button, 0);
    }
}());

// Lets the user pick photos for the zip download and loads more photos past the first page.
function photoId(url) {
    return /\/photodetail\/([0-9]+)_/.exec(url)[1];
}

function addPhoto(grid, detailUrl, thumbnailUrl) {
    var link = document.createElement('a');
    link.className = 'photo';
    link.href = detailUrl;
    var img = document.createElement('img');
    img.src = thumbnailUrl;
    link.appendChild(img);
    grid.appendChild(link);
    pickBox(link);
}

// A checkbox named p[] inside the form: the browser posts p%5B%5D=ID for each picked photo.
function pickBox(link) {
    var box = document.createElement('input');
    box.type = 'checkbox';
    box.name = 'p[]';
    box.value = photoId(link.getAttribute('href'));
    box.onclick = function (e) { e.stopPropagation(); };
    link.insertBefore(box, link.firstChild);
}

function loadMore(grid, button) {
    var request = new XMLHttpRequest();
    request.open('GET', '/json/photos/?offset=' + grid.getElementsByClassName('photo').length);
    request.onload = function () {
        var page = JSON.parse(request.responseText);
        var photos = page.photos || [];
        for (var i = 0; i < photos.length; i++) {
            addPhoto(grid, photos[i].detailurl, photos[i].thumbnailurl);
        }
        if (photos.length < page.count) {
            button.style.display = 'none';
        }
    };
    request.send();
}

window.onload = function () {
    var grid = document.getElementById('photos');
    if (!grid) {
        return;
    }
    var links = grid.getElementsByClassName('photo');
    for (var i = 0; i < links.length; i++) {
        pickBox(links[i]);
    }
    var button = document.getElementById('more');
    if (links.length < 54) {
        button.style.display = 'none';
    }
    button.onclick = function () { loadMore(grid, button); };
    document.getElementById('picked').onsubmit = function () {
        return grid.querySelectorAll('input:checked').length > 0;
    };
};

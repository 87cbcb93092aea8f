// The map pages' common script: a page sets `places`, each [name, latitude, longitude], then loads
// this, which lays out the map, its My location button and the coordinates line. No map library or
// network is at hand, so the map is a plain area over South Africa's extent, on which markers stand
// by a linear placement of their latitude and longitude. The app hands in the "andromomap" bridge
// for the device location and navigation.
var extent = { north: -22, south: -35, west: 16, east: 33 };
var map = addElement('div', 'map', '');
var myLocationButton = addElement('button', 'myLocation', 'My location');
var coordinates = addElement('div', 'coordinates', '');
var infoWindow = null;
var myLocation = null;

// The page's parts, the same on every page
function addElement(tag, id, text) {
  var element = document.createElement(tag);
  element.id = id;
  element.textContent = text;
  document.body.appendChild(element);
  return element;
}

function place(element, lat, lng) {
  element.style.left = (100 * (lng - extent.west) / (extent.east - extent.west)) + '%';
  element.style.top = (100 * (extent.north - lat) / (extent.north - extent.south)) + '%';
}

function addMarker(className, title, lat, lng) {
  var marker = document.createElement('div');
  marker.className = 'marker ' + className;
  marker.title = title;
  place(marker, lat, lng);
  map.appendChild(marker);
  return marker;
}

function closeActiveInfoWindow() {
  if (infoWindow) {
    map.removeChild(infoWindow);
    infoWindow = null;
  }
}

// An info window with the place's name and, where an app can navigate there, a Navigate button
function openInfoWindow(name, lat, lng) {
  closeActiveInfoWindow();
  infoWindow = document.createElement('div');
  infoWindow.className = 'info';
  place(infoWindow, lat, lng);
  var title = document.createElement('b');
  title.textContent = name;
  infoWindow.appendChild(title);
  if (andromomap.isNavigationAppAvailable(lat, lng)) {
    var navigate = document.createElement('button');
    navigate.textContent = 'Navigate';
    navigate.onclick = function () { andromomap.navigateToLocation(lat, lng); };
    infoWindow.appendChild(navigate);
  }
  infoWindow.onclick = function (event) { event.stopPropagation(); };
  map.appendChild(infoWindow);
}

places.forEach(function (p) {
  addMarker('place', p[0], p[1], p[2]).onclick = function (event) {
    event.stopPropagation();
    openInfoWindow(p[0], p[1], p[2]);
  };
});
map.onclick = closeActiveInfoWindow;

// Shows the device location; moves the marker only when `moved`, else leaves it where it is
function refreshCurrentLocationMarker(moved) {
  if (!andromomap.isLocationAvailable())
    return;
  var lat = andromomap.getLatitude(), lng = andromomap.getLongitude();
  if (!myLocation)
    myLocation = addMarker('me', '', lat, lng);
  else if (moved)
    place(myLocation, lat, lng);
  myLocation.style.display = '';
  myLocation.title = coordinates.textContent = 'My location: ' + lat.toFixed(5) + ', ' + lng.toFixed(5);
}

function hideMyLocation() {
  if (myLocation)
    myLocation.style.display = 'none';
  coordinates.textContent = '';
}

myLocationButton.onclick = function () {
  if (andromomap.isLocationAvailable())
    refreshCurrentLocationMarker(true);
  andromomap.refreshCurrentLocation();
};
window.addEventListener('pagehide', function () { andromomap.stopLocationRequest(); });

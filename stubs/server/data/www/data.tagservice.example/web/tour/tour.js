var stops = ["Sukiyabashi Park", "Cafe Aroma", "Chuo-dori Books"];
window.onload = function () {
  var ol = document.getElementById("stops");
  stops.forEach(function (s) { var li = document.createElement("li"); li.textContent = s; ol.appendChild(li); });
};
